/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, download, delete
 * or share it. The activity binds to AudioService for playback and AudioCacheService for saved
 * copies and saved positions. It also listens for local broadcasts from those services and from
 * the file downloader. Playback state, seek bar, status text, play/pause buttons and menu items
 * are all re-derived from the shared fields playlist, trackIndex, audioService and
 * audioCacheService. onStart binds the services and registers the receivers, and onStop undoes
 * both and nulls the service fields. For that reason every helper first checks whether a service
 * is currently bound.
 */
package net.rendavo.SaidAlKamali;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast31107_Episode extends AndromoActivity {

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Static switch; when false, the download, cancel and delete options menu items stay hidden,
	 * and the download entries in the context menu are left out.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Read once in onCreateOptionsMenu: true keeps the share item pinned to the toolbar, false
	 * removes it from the menu.
	 */
	private boolean shareEnabled = true;

	/**
	 * Stays -1 until onCreate resolves it; loadTrack passes it to ActivityUtils.getTitleFor.
	 */
	int themeIndex = -1;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31107_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The playlist may come from Podcast31107_PlaylistManager or be adopted from the bound
	 * AudioService. trackIndex is the shown episode, with -1 meaning none is loaded yet. playMode
	 * starts as STREAM and is replaced from PodcastPreferences on every onStart.
	 */
	private Playlist playlist;
	private int trackIndex = -1;
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Main-thread handler used to put the status text back a few seconds after a deletion notice.
	 */
	private final Handler handler = new Handler();

	/**
	 * View references are looked up lazily and cached; onStop clears statusText and seekBar, so
	 * they are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;

	/**
	 * serviceBindRequested is set as soon as bindService is called, and audioServiceConnected only
	 * once the connection callback arrives. onStop unbinds when either is set, so a bind still
	 * pending at stop is released too.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean audioServiceConnected;
	private boolean serviceBindRequested;

	/**
	 * Same requested/connected pair as for the audio service, for the cache service.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;

	private FileDownloaderReceiver downloadReceiver;

	/**
	 * All three receivers are registered with this local manager, so they get only broadcasts sent
	 * inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the visibility to apply on the next blink tick; the runnable applies it and then flips
	 * it.
	 */
	private boolean timeBlinkVisible;

	// Toggles the current time label on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The time label may not have been looked up yet; ticks before that do nothing.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * These stay null until onCreateOptionsMenu runs, so every method that touches them checks for
	 * null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Used as is when the toolbar theme gives no style to read a text colour from.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Plays with the mode read from preferences, so a tap on the play button may stream or
	 * download depending on the user's setting.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * One instance of each; updatePlayButtons swaps them on the shared buttons view, so a tap
	 * there pauses while playing and plays otherwise.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * A color of -1 means "take the primary text colour of the toolbar theme". If that theme
	 * attribute resolves to 0, the previous accentColor is kept. SRC_IN tints only the opaque
	 * pixels of the play and pause icons, so their shapes stay the same. Each view is looked up
	 * and skipped when absent from the layout.
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			int styleResId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
			if (styleResId != 0)
				accentColor = ThemeAttributes.getPrimaryTextColor(
						ThemeAttributes.createThemedContext(
								this, styleResId));
		} else {
			accentColor = color;
		}

		ImageView v = (ImageView) Podcast31107_Episode.this.findViewById(R.id.play);
		if (v != null)
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView) Podcast31107_Episode.this.findViewById(R.id.pause);
		if (v != null)
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView t = (TextView) Podcast31107_Episode.this.findViewById(R.id.time_current);
		if (t != null)
			t.setTextColor(accentColor);

		t = (TextView) Podcast31107_Episode.this.findViewById(R.id.status_text);
		if (t != null)
			t.setTextColor(accentColor);

		t = (TextView) Podcast31107_Episode.this.findViewById(R.id.time_total);
		if (t != null)
			t.setTextColor(accentColor);

		t = (TextView) Podcast31107_Episode.this.findViewById(R.id.track_text);
		if (t != null)
			t.setTextColor(accentColor);

		t = (TextView) Podcast31107_Episode.this.findViewById(R.id.date_text);
		if (t != null)
			t.setTextColor(accentColor);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout linearLayout = (LinearLayout)Podcast31107_Episode.this.findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
			linearLayout = (LinearLayout)Podcast31107_Episode.this.findViewById(R.id.episode_header);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyAccentColor(textColor);
	}

	/**
	 * Called whenever playback leaves the paused state, so the blinking stops only outside pause.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null)
			blinkTimer.stop();
		// A stop between ticks must not leave the time hidden.
		if (currentTimeText != null)
			currentTimeText.setVisibility(View.VISIBLE);
	}

	/**
	 * The timer starts only once the time label exists. The label is made visible at once so the
	 * blink begins from a shown state.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True whenever the service holds this playlist and points at the shown track, whether it is
	 * playing, paused or stopped. Callers that need "actually playing" also ask
	 * audioService.isPlaying().
	 */
	private boolean isCurrentPlaying() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Compares against the playlist's own current index and not the service's, so it works with no
	 * service bound.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Assigns the field as a side effect; callers then use seekBar directly after a non-null
	 * result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) Podcast31107_Episode.this.findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns false while the cache service is unbound, so no cancel option appears before it
	 * connects.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return (status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING);
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		return (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * True for any status outside the four listed, NONE included, so a track never seen by the
	 * cache counts as downloadable. Returns false while the cache service is unbound.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

		return !(
				status == CacheItem.CacheStatus.QUEUED
						|| status == CacheItem.CacheStatus.DOWNLOADING
						|| status == CacheItem.CacheStatus.DOWNLOADED
						|| status == CacheItem.CacheStatus.PLAYING
		);
	}

	private boolean isServiceOnCurrentPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * An empty uri never matches, so the "" returned by getCurrentFile when no track is loaded
	 * matches nothing.
	 */
	private boolean isCurrentFile(String uri) {
		return (uri != null && uri.length() > 0
				&& uri.equals(getCurrentFile()));
	}

	/**
	 * Changes only the visibility of items whose state changed, and invalidates the menu only
	 * then, which makes onPrepareOptionsMenu recompute the items. Here the cancel item shows only
	 * while DOWNLOADING. Delete shows for any saved file, remote or not.
	 */
	private void updateCacheMenuItems() {
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();
			boolean isDownloadable = false;
			boolean reinvalidate = false;

			AudioItem audioItem = playlist.getItem(trackIndex);
			// A track counts as downloadable only when it is remote and not yet saved; local and
			// asset items never get download or cancel items.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isSaved(uri))
				isDownloadable = true;

			if (downloadItem != null) {
				boolean oldState = downloadItem.isVisible();
				boolean newState = (isDownloadable && isDownloadable(uri));

				if (oldState != newState) {
					downloadItem.setVisible(newState);
					reinvalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldState = cancelDownloadItem.isVisible();
				boolean newState = (isDownloadable && isDownloading(uri));

				if (oldState != newState) {
					cancelDownloadItem.setVisible(newState);
					reinvalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean oldState = deleteItem.isVisible();
				boolean newState = (downloadsEnabled && audioCacheService.isSaved(getCurrentFile()));

				if (oldState != newState) {
					deleteItem.setVisible(newState);
					reinvalidate = true;
				}
			}

			if (reinvalidate)
				supportInvalidateOptionsMenu();
		} else {
			boolean reinvalidate = false;

			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				reinvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				reinvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				reinvalidate = true;
			}

			if (reinvalidate)
				supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns "" when there is no playlist or when getItem gives null for trackIndex, for example
	 * while trackIndex is still -1.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}

		return "";
	}

	private void updateStatus(String uri) {
		if (audioCacheService != null)
			setStatusText(audioCacheService.getStatus(uri));
	}

	/**
	 * Returns 0 when the seek bar is not in the layout, so playback then starts from the
	 * beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	/**
	 * A real cache status wins over the fallback. For example, playing a file whose cache status
	 * is DOWNLOADED shows DOWNLOADED, and PLAYING is shown only when the cache reports NONE or is
	 * unbound.
	 */
	private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus cacheStatus =
				(audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
		return (cacheStatus != CacheItem.CacheStatus.NONE) ? cacheStatus : fallback;
	}

	private void setCurrentTime(String value) {
		if (currentTimeText == null)
			currentTimeText = (TextView) Podcast31107_Episode.this.findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(value);
	}

	private void setTotalTime(String value) {
		if (totalTimeText == null)
			totalTimeText = (TextView) Podcast31107_Episode.this.findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(value);
	}

	/**
	 * STOPPED and READY clear the label instead of naming the state. Every other status shows its
	 * own label.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) Podcast31107_Episode.this.findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED ||
					status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView) Podcast31107_Episode.this.findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Only a positive saved position moves the bar; 0 leaves the bar where it was.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int seekTo = audioCacheService.getProgress(uri);
			if (seekTo > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.formatMillis(seekTo));
				}
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) Podcast31107_Episode.this.findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Always looks the seek bar up again. When the service is prepared on this track, the bar gets
	 * the live duration and position; a track 180000 ms long at 65000 ms fills about 36% of the
	 * bar. Otherwise the bar shows the position saved in the cache, or 0.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) Podcast31107_Episode.this.findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist =
					(playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()));
			boolean isCurrentTrack =
					(isCurrentPlaylist
							&& audioService.currentTrackIndex == trackIndex);

			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

				// Starts the once-a-second progress loop; it runs only while playing, and the
				// runnable re-posts itself.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
				if (audioCacheService != null && item != null) {
					int seekTo = audioCacheService.getProgress(item.uri);
					if (seekTo > 0) {
						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormatter.formatMillis(seekTo));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache service or no item, the bar is reset but the time label keeps
					// its text.
					seekBar.setProgress(0);
				}
			}

			// The change listener is attached here, so user drags take effect only after the first
			// update with the audio service bound.
			seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
			updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Puts the seek bar and time label back to the start; state broadcasts use it on Stopped or
	 * when another track is playing.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) Podcast31107_Episode.this.findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Acts only when the service is on this exact track. The cache is marked PAUSED before the
	 * PAUSE intent is sent, so the status is already correct when the state broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				(playlist.isSameAs(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex)) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			startService(new Intent(
					"net.rendavo.SaidAlKamali.audio.action.PAUSE",
					null,
					getApplicationContext(),
					AudioService.class));
		}
	}

	/**
	 * Reads the state straight from the bound service and mirrors the STATE_CHANGED handling in
	 * AudioServiceReceiver. Preparing shows "buffering" only for a remote, unsaved item, then
	 * returns early so the message is not overwritten. Any other state leaves the status text
	 * unchanged.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			AudioService.PlayerState state = audioService.getState();
			CacheItem.CacheStatus cacheStatus;
			if (state == AudioService.PlayerState.Playing) {
				updateSeekBar();
				stopTimeBlink();
				cacheStatus = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
			} else if (state == AudioService.PlayerState.Paused) {
				startTimeBlink();
				cacheStatus = CacheItem.CacheStatus.PAUSED;
			} else if (state == AudioService.PlayerState.Stopped) {
				resetSeekBar();
				stopTimeBlink();
				cacheStatus = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
			} else if (state == AudioService.PlayerState.Preparing) {
				stopTimeBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isSaved(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
				return;
			} else {
				return;
			}

			setStatusText(cacheStatus);
		}
	}

	/**
	 * Local files and bundled assets play at once, and so does a saved download. An unsaved download
	 * streams in STREAM mode; in any other mode it starts a download that plays the track once it
	 * is saved, where the menu's plain download only saves it.
	 */
	private void playTrack(PlayMode nextMode) {
		// Nothing happens without a playlist or with an index outside it.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX
			// extra points into this playlist. Autoplay makes the service start once it is
			// prepared.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local and asset items play at once without the cache. The start position is
				// taken from the seek bar and also saved to the cache, so a later restore shows
				// the same place.
				if (item.isLocal() || item.isAsset()) {
					Intent serviceIntent = new Intent(
							"net.rendavo.SaidAlKamali.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class);

					serviceIntent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);

					int seekTo = getSeekPosition();
					serviceIntent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekTo);
					setStatusText(CacheItem.CacheStatus.PLAYING);

					startPlayback(serviceIntent);
				} else if (!item.isLive() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isSaved(item.uri)) {
							Intent serviceIntent = new Intent(
									"net.rendavo.SaidAlKamali.audio.action.PLAY",
									null,
									getApplicationContext(),
									AudioService.class);

							serviceIntent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);

							int seekTo = getSeekPosition();
							serviceIntent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// If the service is already streaming this same file, the label says
							// STREAMING even though a saved copy exists; otherwise it says
							// PLAYING.
							CacheItem.CacheStatus status =
									(audioService != null
											&& isCurrentFile(audioService.getCurrentItem().uri)
											&& audioService.isStreaming()
											? CacheItem.CacheStatus.STREAMING
											: CacheItem.CacheStatus.PLAYING);
							setStatusText(status);
							startPlayback(serviceIntent);
						} else if (nextMode == PlayMode.STREAM) {
							Intent serviceIntent = new Intent(
									"net.rendavo.SaidAlKamali.audio.action.PLAY",
									null,
									getApplicationContext(),
									AudioService.class);

							serviceIntent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);

							int seekTo = getSeekPosition();
							serviceIntent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// The reverse check: if the service already plays this file from its
							// cache, the label says PLAYING; otherwise it says STREAMING.
							CacheItem.CacheStatus status =
									(audioService != null
											&& isCurrentFile(audioService.getCurrentItem().uri)
											&& audioService.isPlayingFromCache()
											? CacheItem.CacheStatus.PLAYING
											: CacheItem.CacheStatus.STREAMING);
							setStatusText(status);
							startPlayback(serviceIntent);
						} else if (isDownloadable(item.uri)) {
							String uri = item.uri;
							if (uri != null && uri.length() > 0) {
								// When ConnectionPolicy reports no availability, no download
								// starts and the storage error toast is shown.
								if (ConnectionPolicy.isAvailable()) {
									// The current bar position is saved first, so the autoplay
									// started after the download resumes from it.
									audioCacheService.setProgress(item.uri, getSeekPosition());
									if (!audioCacheService.downloadWithAutoplay(uri, false, true, Podcast31107.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
										Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * startService comes first, so the service stays running after this activity unbinds. With no
	 * connection yet, a bind is requested and onServiceConnected refreshes the seek bar. With a
	 * connection, the bar is refreshed at once.
	 */
	private void startPlayback(Intent serviceIntent) {
		startService(serviceIntent);

		if (!audioServiceConnected) {
			serviceBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the shared buttons view gets the matching
	 * click listener.
	 */
	private void updatePlayButtons(boolean playing) {
		if(playButton == null)
			playButton = (ImageButton) Podcast31107_Episode.this.findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton) Podcast31107_Episode.this.findViewById(R.id.pause);
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	// Progress updater
	private final Runnable progressUpdater = new Runnable() {
		// Runs while the service is playing or paused, updates the bar only for the shown track,
		// and re-posts itself after 1000 ms only while playing. A paused service therefore gets
		// one last update and the loop ends.
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentPlaylist =
						(playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()));
				boolean isCurrentTrack =
						(isCurrentPlaylist
								&& audioService.currentTrackIndex == trackIndex);

				if (isCurrentTrack) {
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	// Seekbar tracker
	private final SeekBar.OnSeekBarChangeListener seekBarChangeListener
			= new SeekBar.OnSeekBarChangeListener() {
		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser) {
			// Only user drags are handled. The setProgress calls made by the updater and the
			// receivers report changedByUser as false, so they do not seek the player again. The
			// service seeks only when it is on this track, but the new position is always saved to
			// the cache so that a later play starts there.
			if (changedByUser && audioService != null) {
				boolean isCurrentPlaylist =
						(playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()));
				boolean isCurrentTrack =
						(isCurrentPlaylist
								&& audioService.currentTrackIndex == trackIndex);

				if (isCurrentTrack)
					audioService.seekTo(progress);

				setCurrentTime(TimeFormatter.formatMillis(progress));

				if (audioCacheService != null)
					audioCacheService.setProgress(getCurrentFile(), progress);
			}
		}
	};

	/**
	 * An index with no item leaves trackIndex and the screen unchanged. Otherwise the shown track
	 * becomes that index and every view is refreshed from the item.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				trackIndex = index;

				String trackTitle = audioItem.title;
				String description = audioItem.description;
				String formattedDate = "";

				// A date that DateParser cannot read is shown as the raw string; a parsed one is
				// shown relative to now, in minutes or coarser.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date date = DateParser.parse(audioItem.date);
					Date now = new Date();

					if (date != null)
						formattedDate = DateUtils.getRelativeTimeSpanString(
								date.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						formattedDate = audioItem.date;
				}

				TextView tv = (TextView) Podcast31107_Episode.this.findViewById(R.id.title_text);
				if(tv != null)
					tv.setText(trackTitle);

				tv = (TextView) Podcast31107_Episode.this.findViewById(R.id.track_text);
				// Index shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to the x_of_y
				// string.
				if(trackIndex != -1 && playlist != null) {
					String trackDetails = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if(tv != null) {
						tv.setText(trackDetails);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(tv != null)
						tv.setVisibility(View.GONE);
				}

				tv = (TextView) Podcast31107_Episode.this.findViewById(R.id.date_text);
				if (formattedDate != null && formattedDate.length() > 0) {
					if(tv != null) {
						tv.setText(formattedDate);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(tv != null)
						tv.setVisibility(View.GONE);
				}

				{
					tv = (TextView) Podcast31107_Episode.this.findViewById(R.id.description_text);
					// A null description shows the no_description text instead of an empty view.
					if(tv != null)
						tv.setText(description != null ? description : getString(R.string.no_description));
				}

				{
					TextView artistHeadingView = (TextView) Podcast31107_Episode.this.findViewById(R.id.artist_heading);
					View artistLineView = Podcast31107_Episode.this.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) Podcast31107_Episode.this.findViewById(R.id.artist_text);
					String artist = "";

					if (artist.length() > 0) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText("");
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
				}

				// The cache status is shown first, and the download bar is hidden unless a
				// download is running.
				updateStatus(audioItem.uri);

				if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				restoreProgress(audioItem.uri);

				// audioItem.duration is in seconds and the seek bar works in milliseconds: 300
				// becomes a max of 300000. A duration of 0 or less leaves the total and the max as
				// they were.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}

				updateGotoItem();

				updateCacheMenuItems();

				// Runs last, so the live service state overrides the status text and buttons set
				// above.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				StringBuilder sb = new StringBuilder();
				sb.append("Podcast (");
				sb.append(ActivityUtils.getTitleFor(this, themeIndex));
				sb.append(")");
			}
		}
	}

	/**
	 * Gives NONE while the cache service is unbound, so the download bar is then hidden.
	 */
	private CacheItem.CacheStatus getCacheStatus(String uri) {
		return (audioCacheService != null)
				? audioCacheService.getStatus(uri)
				: CacheItem.CacheStatus.NONE;
	}

	/**
	 * Shows "go to current track" only when the service is on this playlist and the playlist's
	 * current index differs from the shown track. The menu is invalidated only when the visibility
	 * changes.
	 */
	private void updateGotoItem() {
		if (goToCurrentTrackItem != null) {
			boolean oldVisible = goToCurrentTrackItem.isVisible();
			boolean newVisible =
					(audioService != null && trackIndex != -1
							&& isServiceOnCurrentPlaylist()
							&& !isCurrentTrack());
			if (oldVisible != newVisible) {
				goToCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Saved under "Track" and read back in onCreate, so a recreated screen shows the same episode.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Recomputes every item from scratch on each invalidation. Unlike updateCacheMenuItems, the
	 * cancel item is also shown while a download is only QUEUED. "Go to current track" is hidden
	 * when the playlist has no current index (-1).
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				goToCurrentTrackItem.setVisible(
						samePlaylist
								&& currentIndex != -1
								&& currentIndex != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = false;
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isSaved(uri))
				isDownloadable = true;

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && isDownloadable(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));

			if (deleteItem != null)
				deleteItem.setVisible(downloadsEnabled && audioCacheService.isSaved(getCurrentFile()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// References are kept so later state changes can show or hide these items without looking
		// them up again.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int itemId = item.getItemId();
		// Without a bound cache service, the download is requested by intent with AUTOPLAY false,
		// so it only saves the file.
		if (itemId == R.id.download) {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFile());
				intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		} else if (itemId == R.id.cancel_download) {
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;
		} else if (itemId == R.id.delete) {
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentFile());
			} else {
				intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		} else if (itemId == R.id.rewind) {
			// Seeks the service to 0 whenever it holds this playlist and resets the saved position
			// of the playlist's current item. The seek bar is reset only when that current track
			// is the shown one.
			if (isServiceOnCurrentPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null)
						audioCacheService.setProgress(playlistItem.uri, 0);
				}

				if (getSeekBar() != null && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		} else if (itemId == R.id.stop) {
			if (isServiceOnCurrentPlaylist()) {
				intent = new Intent(
						"net.rendavo.SaidAlKamali.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			return true;
		} else if (itemId == R.id.goto_current_track) {
			// Loads the playlist's current track into this screen; with no current track or no
			// playlist, a toast explains why nothing changed.
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
					return true;
				} else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return true;
		} else if (itemId == R.id.share) {
			// Builds "title (artist, album, date) uri", with only the parts present. For example,
			// title "Ep 5", artist "A", no album and a parseable date give "Ep 5 (A, <formatted
			// date>) " followed by the item's uri. A date that does not parse is dropped.
			String title = "";
			String shareText = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String titleAndInfo = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);

					if (hasArtist || hasAlbum || hasDate) {
						Date parsedDate;
						titleAndInfo += " (";
						if (hasArtist) {
							titleAndInfo += artist;
							if (hasAlbum)
								titleAndInfo += ", " + album;
							if (hasDate) {
								parsedDate = DateParser.parse(date);
								if (parsedDate != null)
									titleAndInfo += ", " +
											DateUtils.formatDateTime(
													this,
													parsedDate.getTime(),
													DateUtils.FORMAT_ABBREV_ALL |
															DateUtils.FORMAT_SHOW_DATE);
							}
						} else if (hasAlbum) {
							titleAndInfo += album;
							if (hasDate) {
								parsedDate = DateParser.parse(date);
								if (parsedDate != null)
									titleAndInfo += ", " +
											DateUtils.formatDateTime(
													this,
													parsedDate.getTime(),
													DateUtils.FORMAT_ABBREV_ALL |
															DateUtils.FORMAT_SHOW_DATE);
							}
						} else if (hasDate) {
							parsedDate = DateParser.parse(date);
							if (parsedDate != null)
								titleAndInfo += DateUtils.formatDateTime(
										this,
										parsedDate.getTime(),
										DateUtils.FORMAT_ABBREV_ALL |
												DateUtils.FORMAT_SHOW_DATE);
						}
						titleAndInfo += ")";
					}
					titleAndInfo += " ";
					titleAndInfo += audioItem.uri;
					title = titleAndInfo;
				}
				// With a playlist present, the window title is always replaced, so a missing item
				// leaves an empty title in the shared text.
				shareText = title;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					this.getString(R.string.listening_to, shareText));
			startActivity(intent);
			return true;
		} else if (itemId == R.id.preferences) {
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isSaved(getCurrentFile())) {
				if (downloadsEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				String uri = getCurrentFile();
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					canStream =
							!(status == CacheItem.CacheStatus.STREAMING
									|| status == CacheItem.CacheStatus.DOWNLOADING
									|| status == CacheItem.CacheStatus.DOWNLOADED
									|| status == CacheItem.CacheStatus.PLAYING
									|| status == CacheItem.CacheStatus.PAUSED);
				}

				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isCurrentPlaying()) {
					if (audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying()) {
					if (audioService.isPlaying() || audioService.isPaused())
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// isCurrentPlaying is false with no service, so the first condition holds and Play
				// is always added without calling the service.
				if (audioService == null) {
					if (!isCurrentPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				} else {
					if (!isCurrentPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentPlaying()) {
						if (audioService.isPlaying())
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentPlaying()) {
						if (audioService.isPlaying() || audioService.isPaused())
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only once the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			if (audioCacheService.isSaved(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Skips an id that is already in the menu, so the same entry is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleResId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cases 14 and 15, and case 11 when an item exists, break out of the switch to the shared
		// ending. Every other case returns directly.
		switch (item.getItemId()) {
			case 11:
				// Play & Save
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// The pending intent is built before either path, so the bound call and
						// the intent fallback both start the same playback once the download
						// finishes.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent =
								Podcast31107.createPlayPendingIntent(
										this,
										playlist,
										trackIndex,
										audioItem.title,
										requestCode);
						if (audioCacheService != null) {
							audioCacheService.downloadWithAutoplay(
									getCurrentFile(),
									false,
									true,
									autoplayIntent);
						} else {
							Intent intentCache = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intentCache.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFile());
							intentCache.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", true);
							intentCache.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intentCache);
						}
						break;
					}
				}
				return true;

			case 12:
				// Save
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent intentCache = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intentCache.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFile());
					intentCache.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
					startService(intentCache);
				}
				return true;

			case 13:
				// Cancel download
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;

			case 14:
				// Stream
				playTrack(PlayMode.STREAM);
				break;

			case 15:
				// Play
				playTrack(playMode);
				break;

			case 16:
				// Pause
				if (isCurrentPlaying())
					pausePlayback();
				return true;

			case 17:
				// Stop
				if (isServiceOnCurrentPlaylist()) {
					Intent serviceIntent = new Intent("net.rendavo.SaidAlKamali.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;

			case 18:
				// Return to start
				if (isServiceOnCurrentPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null)
							audioCacheService.setProgress(playlistItem.uri, 0);
					}

					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 19:
				// Delete
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					Intent intentCache = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intentCache.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFile());
					startService(intentCache);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the control stub must be inflated before the play, pause and buttons
		// views can be found and registered for the context menu.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31107_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID leaves the inflated layout's own root id in place rather than giving it a new
			// one.
			stub.setInflatedId(View.NO_ID);
			View stubInflated = stub.inflate();
			// If the stub inflates nothing, it is hidden so it takes no space.
			if (stubInflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (themeIndex == -1)
			themeIndex = ActivityUtils.getActivityIndex(this, "net.rendavo.SaidAlKamali.Podcast31107");

		// A restored trackIndex is loaded here only if a playlist is already set. Otherwise
		// onStart loads it, because trackIndex is then no longer -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// Takes the episode from the launching intent's TRACK_INDEX, with -1 when absent, using
		// the manager's current playlist.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31107_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout linearAdLayout = (LinearLayout) Podcast31107_Episode.this.findViewById(R.id.contentAdLayout);
		AdLoader.load(this, linearAdLayout);

		// Hardware volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 selects the theme's toolbar text colour until a toolbar swatch supplies one.
		applyAccentColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast31107_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				loadTrack(index);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null)
			playlist = Podcast31107_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			int index;
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, not started; BIND_AUTO_CREATE creates it for the
		// binding. Playback later starts it through startPlayback.
		if (!audioServiceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent(
					"net.rendavo.SaidAlKamali.audio.action.START",
					null,
					getApplicationContext(),
					AudioService.class);
			serviceIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after this screen
		// unbinds in onStop.
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent(
					"net.rendavo.SaidAlKamali.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheServiceConnected && audioCacheService != null) {
			// Already connected: the shared cache is opened and this podcast's cache merged into
			// it, in the same order as in cacheConnection.
			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.mergeCache("Podcast31107_cache.dat");
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED");
			filter.addAction("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED");
			filter.addAction("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED");
			filter.addAction("net.rendavo.SaidAlKamali.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, filter);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Refreshes only when the audio service is already bound; otherwise onServiceConnected
		// does it.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save is requested before unbinding, because audioCacheService is set to null just
		// below.
		AudioCacheService.requestSave(this, audioCacheService);

		if(audioServiceConnected || serviceBindRequested) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if(cacheServiceConnected || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These two cached views are dropped so they are looked up again on the next start.
		statusText = null;
		seekBar = null;
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder holds a reference to the service. When it yields null, the connection is left
		// unmarked and no state is touched.
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
			if (audioService == null)
				return;

			audioServiceConnected = true;

			updateSeekBar();

			// Determine whether to use AudioService's playlist
			if (playlist != null) {
				// Already have a playlist, see if it's valid
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is replaced with this screen's playlist, so later
				// commands use its indexes.
				int count = (servicePlaylist != null ? servicePlaylist.size() : 0);
				if (count == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// There's a service playlist, see if it matches this screen
					if (playlist.isSameAs(servicePlaylist)) {
						// When both describe the same playlist, the service's instance is adopted,
						// so getCurrentIndex here follows the service.
						playlist = servicePlaylist;
					} else {
						// Definitely a different playlist; only replace it when it is idle
						AudioService.PlayerState state = servicePlaylist.state;
						// A different playlist is replaced only when the service is not preparing,
						// playing or paused, so playback started elsewhere goes on.
						if (state != AudioService.PlayerState.Preparing
								&& state != AudioService.PlayerState.Playing
								&& state != AudioService.PlayerState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The menu is recomputed now that the service and its playlist are known.
				supportInvalidateOptionsMenu();

				// The service is paused on the item shown on this screen
				if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlayerState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null &&
							currentItem.isSameAs(audioService.getCurrentItem()))
						startTimeBlink();
				}
			} else {
				// No current playlist
				// Check the service's current playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				int count = (servicePlaylist != null ? servicePlaylist.size() : 0);
				// With no playlist of its own, the screen adopts the service's playlist only if
				// the service's player type is 2 and the playlist names this activity, either by
				// exact class name or by activityName contained in it.
				if (count > 0 && audioService.getPlayerType() == 2) {
					// Does the service playlist belong to this activity?
					String ownClassName = getClass().getName();

					if (ownClassName.equals(servicePlaylist.activityClassName) ||
							ownClassName.contains(servicePlaylist.activityName)) {
						// Yes, use the service's current playlist
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// Marked connected even when the reference is null, so onStart will not bind again
			// until onStop resets the flags.
			audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
			cacheServiceConnected = true;
			if (audioCacheService != null) {
				audioCacheService.openCache("audio_cache.dat");
				audioCacheService.mergeCache("Podcast31107_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);

						boolean isCurrentTrack =
								(audioService != null
										&& playlist.isSameAs(audioService.getPlaylist())
										&& audioService.currentTrackIndex == trackIndex);

						// When the service is already on this track, the live position from
						// updateSeekBar wins over the saved one.
						if (!isCurrentTrack)
							restoreProgress(item.uri);
					}

					updateCacheMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Receives playback broadcasts from the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATE");
				int playerType = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("net.rendavo.SaidAlKamali.extra.CURRENT_ITEM");
				if (playerType == 2 &&
						playlist != null &&
						audioItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlayerState constant: valueOf
					// throws IllegalArgumentException for an unknown name and NullPointerException
					// for null.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					updatePlayButtons(playerState == AudioService.PlayerState.Playing);

					CacheItem.CacheStatus status;
					if (playerState == AudioService.PlayerState.Playing) {
						updateSeekBar();
						stopTimeBlink();
						status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
					} else if (playerState == AudioService.PlayerState.Paused) {
						startTimeBlink();
						status = CacheItem.CacheStatus.PAUSED;
					} else if (playerState == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
					} else if (playerState == AudioService.PlayerState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isSaved(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
						return;
					} else {
						return;
					}

					setStatusText(status);

					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing)
						updateGotoItem();
				} else {
					resetSeekBar();

					updatePlayButtons(false);

					stopTimeBlink();
				}
			} else if ("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED".equals(action)) {
				// Only positions for the shown file are applied, and each one is also saved to the
				// cache so the screen can restore it later.
				String audioFile = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILE");
				if (isCurrentFile(audioFile)) {
					int currentPosition = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(audioFile, currentPosition);
				}
			} else if ("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only when the service holds this same
				// playlist.
				int currentIndex = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", -1);
				if (currentIndex != trackIndex && audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())) {
					loadTrack(currentIndex);
				}
			} else if ("net.rendavo.SaidAlKamali.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the service is bound.
				if (audioService != null)
					setStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles progress, cancel and error broadcasts from the file downloader, each acting only
		 * when FROM_URI is the shown file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				if (src != null && src.length() > 0 && src.equals(getCurrentFile())) {
					long downloadedBytes = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.TOTAL_BYTES", 0);

					// A known total shows "x of y" text and a progress bar; an unknown total (0)
					// shows only the downloaded count.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(
								context,
								downloadedBytes,
								totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Show downloadProgress
						int downloaded = TimeFormatter.toProgressUnits(downloadedBytes);
						int total = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(downloaded);

							// ProgressBar takes ints, so both byte counts go through toProgressUnits
							// first. The bar hides once the scaled downloaded count reaches the
							// total.
							downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatByteCount(
								context,
								downloadedBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateCacheMenuItems();
				}
			} else if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				if (src != null && src.length() > 0 && src.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);

					hideDownloadProgress();

					updateCacheMenuItems();
				}
			} else if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR".equals(action)) {
				String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				if (src != null && src.length() > 0 && src.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);

					hideDownloadProgress();

					updateCacheMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast31107_cache.dat"))
						updateCacheMenuItems();
				}
			} else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				if (src != null && src.length() > 0 && src.equals(getCurrentFile()))
					updateCacheMenuItems();
			} else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");

				// The download bar is hidden and the menu updated before the status, so the delete
				// item appears together with the DOWNLOADED label.
				if (src != null && src.length() > 0 && src.equals(getCurrentFile())) {
					hideDownloadProgress();

					updateCacheMenuItems();

					setStatusText(CacheItem.CacheStatus.DOWNLOADED);

					if (audioCacheService != null && playlist != null) {
						// -1 marks "no bound service on this track". With a position, it is stored
						// together with DOWNLOADED so that playing the cached file resumes from the
						// same place.
						int progress = -1;
						if (audioService != null && playlist.isSameAs(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex)
							progress = audioService.getPosition();

						if (progress != -1)
							audioCacheService.setProgressWithStatus(
									src,
									progress,
									CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(
									src,
									CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED".equals(action)) {
				String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				if (src != null && src.length() > 0 && src.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));

					// The deletion notice stays for 4500 ms. After that the label follows the
					// service when it is playing or paused, and the cache status otherwise.
					if (handler != null) {
						handler.postDelayed(
								new Runnable() {
									@Override
									public final void run() {
										if (audioService != null) {
											if (audioService.isPlaying())
												setStatusText(CacheItem.CacheStatus.PLAYING);
											else if (audioService.isPaused())
												setStatusText(CacheItem.CacheStatus.PAUSED);
											else if (audioCacheService != null)
												setStatusText(audioCacheService.getStatus(getCurrentFile()));
										} else if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
										}

										updateCacheMenuItems();
									}
								},
								4500);
					}

					Toast.makeText(Podcast31107_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED".equals(action)) {
				String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				if (src != null && src.length() > 0 && src.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);

					updateCacheMenuItems();
				}
			} else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR".equals(action)) {
				String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				if (src != null && src.length() > 0 && src.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);

					updateCacheMenuItems();
				}
			} else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names its file in the FILE extra, not FROM_URI as the other cache
				// broadcasts do.
				String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILE");
				if (src != null && src.length() > 0 && src.equals(getCurrentFile())) {
					String status = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant;
						// valueOf throws IllegalArgumentException for any other name.
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
						setStatusText(cacheStatus);

						updateCacheMenuItems();
					}
				}
			}
		}
	}
}
