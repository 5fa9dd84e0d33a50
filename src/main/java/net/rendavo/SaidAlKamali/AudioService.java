package net.rendavo.SaidAlKamali;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed with a MediaPlayer: bundled assets, local files,
 * downloaded copies from the download cache and remote or live streams. The screens bind it, hand
 * it their playlist and start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS; it tells them about
 * its state, position and track by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayerState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	/** The running instance, which the playlist managers' worker threads reach through the statics. */
	private static volatile AudioService instance;

	/** Player type 2 is the podcast player; the screens set it before every hand-over. */
	public int playerType;
	public volatile int currentTrackIndex = -1;
	public volatile PlayerState state = PlayerState.Stopped;

	// Read off the main thread by the screens' AsyncTasks, hence volatile.
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile boolean prepared;
	private volatile boolean streaming;
	private volatile boolean playingFromCache;

	private boolean autoPlay;
	private MediaPlayer player;
	/** Milliseconds to seek to once the player is prepared; 0 or less for none. */
	private int pendingSeek;
	/** A PAUSE came while the stream was preparing: it stays paused once prepared. */
	private boolean pauseWhenPrepared;
	/** A PLAY for a playlist this service does not hold, waiting for onPlaylistLoaded. */
	private Intent pendingPlay;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Sends the position about once a second while playing. */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run()
		{
			Intent intent = new Intent("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED");
			intent.putExtra("net.rendavo.SaidAlKamali.extra.FILE", getCurrentItem().uri);
			intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_POSITION", getPosition());
			broadcast(intent);
			handler.postDelayed(this, 1000);
		}
	};

	/** Called on a playlist manager's worker thread after a fresh load. */
	static void onPlaylistLoaded(final Playlist playlist)
	{
		if (playlist != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run()
				{
					AudioService service = instance;
					if (service != null)
						service.playPending(playlist);
				}
			});
	}

	/**
	 * Called on a playlist manager's worker thread with the expanded playlist. A pending PLAY for
	 * it plays as after a load; otherwise the screens hand it over.
	 */
	static void onPlaylistExpanded(Playlist expanded)
	{
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_playback",
				getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		instance = null;
		releasePlayer();
		setState(PlayerState.Stopped, false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (getPlayAction().equals(action))
			play(intent);
		else if (getPauseAction().equals(action))
		{
			if (state == PlayerState.Playing)
			{
				player.pause();
				setState(PlayerState.Paused, false);
			}
			else if (state == PlayerState.Preparing)
			{
				pauseWhenPrepared = true;
				setState(PlayerState.Paused, false);
			}
		}
		else if (getStopAction().equals(action))
		{
			pendingPlay = null;
			stopPlayback();
		}
		else if (getNextAction().equals(action))
		{
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
				startTrack(playlist.getCurrentIndex(), 0);
		}
		else if (getPrevAction().equals(action))
		{
			if (playlist != null && playlist.previous())
				startTrack(playlist.getCurrentIndex(), 0);
		}
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY for a playlist this service does not hold fires the request's load intent and waits
	 * for onPlaylistLoaded. A negative TRACK_INDEX means the current track, or the first.
	 */
	private void play(Intent intent)
	{
		playerType = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", playerType);
		String id = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.PLAYLIST_ID");
		if (playlist == null || (id != null && !id.equals(playlist.id)))
		{
			pendingPlay = intent;
			PendingIntent loadIntent = intent.getParcelableExtra("net.rendavo.SaidAlKamali.extra.PLAYLIST_LOAD_INTENT");
			try
			{
				if (loadIntent != null)
					loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				pendingPlay = null;
				broadcastError(intent.getStringExtra("net.rendavo.SaidAlKamali.extra.TITLE"));
			}
			return;
		}
		pendingPlay = null;
		int index = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", -1);
		if (index < 0)
			index = Math.max(playlist.getCurrentIndex(), 0);
		if (!playlist.isValidIndex(index))
			return;
		int seekTo = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", -1);
		if (state == PlayerState.Paused && index == currentTrackIndex
			&& getCurrentItem().isSameAs(playlist.getItem(index)))
		{
			// The same track resumes where it was paused, or where the seek bar sits.
			pauseWhenPrepared = false;
			if (!prepared)
			{
				// A stream paused while it prepared starts once it is prepared.
				if (seekTo >= 0)
					pendingSeek = seekTo;
				setState(PlayerState.Preparing, false);
				return;
			}
			if (seekTo >= 0)
				player.seekTo(seekTo);
			player.start();
			setState(PlayerState.Playing, false);
		}
		else
		{
			if (seekTo < 0)
			{
				// A PLAY without SEEK_TO, such as the one a finished download sends, starts at the
				// position the screens saved in the download cache.
				AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
				seekTo = cache != null ? cache.getProgress(playlist.getUri(index)) : -1;
			}
			startTrack(index, seekTo);
		}
	}

	private void playPending(Playlist loaded)
	{
		Intent intent = pendingPlay;
		if (intent != null && loaded.id != null
			&& loaded.id.equals(intent.getStringExtra("net.rendavo.SaidAlKamali.extra.PLAYLIST_ID")))
		{
			setPlaylist(loaded);
			play(intent);
		}
	}

	/**
	 * Plays the track at index from its asset, local file, downloaded copy or stream. Streams are
	 * prepared in the background, in state Preparing.
	 */
	private void startTrack(int index, int seekTo)
	{
		releasePlayer();
		AudioItem item = playlist.getItem(index);
		currentTrackIndex = index;
		playlist.setCurrentIndex(index);
		currentItem = item;
		pendingSeek = seekTo;
		pauseWhenPrepared = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(
					folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else if (item.isLocal())
				player.setDataSource(item.uri);
			else
			{
				AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
				playingFromCache = cache != null && cache.isSaved(item.uri);
				streaming = !playingFromCache;
				player.setDataSource(playingFromCache ? cache.getFilePath(item.uri) : item.uri);
			}
			if (streaming)
			{
				setState(PlayerState.Preparing, true);
				player.prepareAsync();
			}
			else
			{
				player.prepare();
				startPrepared();
				setState(PlayerState.Playing, true);
			}
		}
		catch (IOException e)
		{
			releasePlayer();
			setState(PlayerState.Stopped, true);
			broadcastError(getTrackTitle());
		}
	}

	private void startPrepared()
	{
		prepared = true;
		if (pendingSeek > 0)
			player.seekTo(pendingSeek);
		if (!pauseWhenPrepared)
			player.start();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		startPrepared();
		if (!pauseWhenPrepared)
			setState(PlayerState.Playing, false);
	}

	/** Moves on as the playlist's repeat mode says, or stops after the last track. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
			startTrack(playlist.getCurrentIndex(), 0);
		else
			stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		releasePlayer();
		setState(PlayerState.Stopped, false);
		broadcastError(getTrackTitle());
		return true;
	}

	private void stopPlayback()
	{
		releasePlayer();
		setState(PlayerState.Stopped, false);
		stopSelf();
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
		playingFromCache = false;
	}

	/**
	 * Sets the state here and on the playlist, then broadcasts it, after TRACK_CHANGED when the
	 * track has changed. The notification is in the foreground while a track plays or prepares.
	 */
	private void setState(PlayerState newState, boolean trackChanged)
	{
		state = newState;
		if (playlist != null)
			playlist.state = newState;
		handler.removeCallbacks(positionTicker);
		if (newState == PlayerState.Playing || newState == PlayerState.Preparing)
			startForeground(R.id.audio_playback_notification, buildNotification());
		else
			stopForeground(newState == PlayerState.Stopped);
		if (trackChanged)
		{
			Intent intent = new Intent("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED");
			intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", currentTrackIndex);
			broadcast(intent);
			broadcast(new Intent("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		}
		Intent intent = new Intent("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED");
		intent.putExtra("net.rendavo.SaidAlKamali.extra.STATE", newState.name());
		intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", playerType);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.CURRENT_ITEM", getCurrentItem());
		broadcast(intent);
		if (newState == PlayerState.Playing)
			handler.post(positionTicker);
	}

	/** Its content intent opens the playlist's list screen on the current track. */
	private Notification buildNotification()
	{
		Intent intent = new Intent().setClassName(this, playlist.activityName);
		intent.putExtra("AutoPlayTrack", currentTrackIndex);
		intent.putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, "audio_playback")
			.setContentTitle(getTrackTitle())
			.setContentText(playlist.title)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent("net.rendavo.SaidAlKamali.broadcast.ERROR");
		intent.putExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE", getString(R.string.error_message, message));
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Keeps this very instance, so the screens share its index and state; playback goes on. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	public PlayerState getState()
	{
		return state;
	}

	/** The track this service is on, or AudioItem.empty(); never null. */
	public AudioItem getCurrentItem()
	{
		AudioItem item = currentItem;
		return item != null ? item : AudioItem.empty();
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	public String getTrackTitle()
	{
		AudioItem item = currentItem;
		return item != null && item.title != null && item.title.length() > 0 ? item.title : getString(R.string.no_track);
	}

	public void seekTo(int ms)
	{
		if (prepared)
			player.seekTo(ms);
		else
			pendingSeek = ms;
	}

	/** Duration of the prepared track in ms, else 0. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : 0;
	}

	/** Position in ms, or -1 when no track is prepared. */
	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isPlayingFromCache()
	{
		return playingFromCache;
	}

	public boolean isStreaming()
	{
		return streaming;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public int getPlayerType()
	{
		return playerType;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public String getPlayAction()
	{
		return "net.rendavo.SaidAlKamali.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "net.rendavo.SaidAlKamali.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "net.rendavo.SaidAlKamali.audio.action.STOP";
	}

	public String getNextAction()
	{
		return "net.rendavo.SaidAlKamali.audio.action.NEXT";
	}

	public String getPrevAction()
	{
		return "net.rendavo.SaidAlKamali.audio.action.PREVIOUS";
	}
}
