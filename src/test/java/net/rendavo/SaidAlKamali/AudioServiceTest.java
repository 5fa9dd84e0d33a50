/*
 * Drives AudioService directly under Robolectric, with no screen involved. Each test builds a
 * playlist whose uris ShadowMediaPlayer already knows, sends action intents through
 * onStartCommand, and advances the main looper by hand. It then checks the service, the playlist
 * and the newest local broadcast of each kind against one another. setUp installs one receiver
 * that appends every STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and
 * ERROR broadcast, in arrival order, to a shared list that last() reads. Time passes only through
 * idle(), so a 5000 ms MediaInfo ends a track only after idle(5000).
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Action names are built as P + "audio.action." + name, broadcasts as P + "broadcast." + name,
	 * and extras as P + "extra." + name.
	 */
	private static final String P = "net.rendavo.SaidAlKamali.";

	/**
	 * Grows through a whole test and is never cleared, so last() has to scan all of it and keep
	 * the final match.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private AudioService service;

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
			"NOW_PLAYING_TEXT_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + name);
		// An intent matches this filter only if every category it carries is listed here, so
		// broadcasts that carry the default category still get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// The service is created but never started through the lifecycle: every command reaches it
		// through send(), which calls onStartCommand itself.
		service = Robolectric.buildService(AudioService.class).create().get();
		// Set straight on the field after create; assertState expects this same value in the
		// PLAYER_TYPE extra of each STATE_CHANGED broadcast.
		service.playerType = 2;
	}

	/** A playlist of a local file, a remote stream that takes 100 ms to prepare, and a local file. */
	private static Playlist playlist(String id)
	{
		Playlist playlist = new Playlist();
		playlist.id = id;
		playlist.activityName = "net.rendavo.SaidAlKamali.Podcast31108";
		// Index 1 is the only remote track. Its host and port point at the local machine, but no
		// request is ever made, because ShadowMediaPlayer serves every one of these uris.
		String[] uris = {"/sdcard/" + id + "0.mp3", "http://127.0.0.1:9/" + id + "1.mp3", "/sdcard/" + id + "2.mp3"};
		for (int i = 0; i < uris.length; i++)
		{
			Playlist.TrackType type = i == 1 ? Playlist.TrackType.REMOTE : Playlist.TrackType.FILE;
			playlist.items.add(new AudioItem(uris[i], "Track " + i, null, null, 5, null, null, null, type));
			// Each uri is given 5000 ms of length. Index 1 is given a 100 ms preparation delay and
			// the others none, so only the stream waits in Preparing until the looper advances 100
			// ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new MediaInfo(5000, i == 1 ? 100 : 0));
		}
		return playlist;
	}

	private void send(String action, int trackIndex)
	{
		// Every command carries a TRACK_INDEX, even commands such as PAUSE or STOP.
		Intent intent = new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", trackIndex);
		// Runs the command synchronously with flags 0 and start id 1. The idle(0) that follows
		// runs any main-looper work that is already due, such as queued broadcasts.
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private void idle(long ms)
	{
		// Advances the fake clock by ms and runs each task that falls due on the way. idle(0) runs
		// only tasks that are due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private Intent last(String name)
	{
		// Stays null when no broadcast of that name has arrived. The error test relies on this for
		// POSITION_CHANGED.
		Intent found = null;
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(P + "broadcast." + name))
				found = intent;
		return found;
	}

	/**
	 * Checks that the service, the playlist and the newest STATE_CHANGED agree on the state, the
	 * index and the current item. It throws NullPointerException if no STATE_CHANGED has arrived
	 * yet.
	 */
	private void assertState(AudioService.PlayerState state, Playlist playlist, int index)
	{
		assertEquals(state, service.getState());
		assertEquals(state, playlist.state);
		assertEquals(index, playlist.getCurrentIndex());
		assertEquals(index, service.currentTrackIndex);
		Intent changed = last("STATE_CHANGED");
		assertEquals(state.name(), changed.getStringExtra(P + "extra.STATE"));
		assertEquals(2, changed.getIntExtra(P + "extra.PLAYER_TYPE", 0));
		AudioItem item = changed.getParcelableExtra(P + "extra.CURRENT_ITEM");
		assertTrue(item.isSameAs(playlist.getItem(index)));
	}

	@Test
	public void playsPausesStopsAndMovesOnThroughThePlaylist()
	{
		Playlist playlist = playlist("a");
		service.setPlaylist(playlist);
		// A PLAY with index -1 on a fresh playlist starts at index 0.
		send("PLAY", -1);
		assertState(AudioService.PlayerState.Playing, playlist, 0);
		assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
		// The content intent of the foreground notification is unwrapped through the PendingIntent
		// shadow. It must open the playlist's activityName and carry AutoPlayTrack set to the
		// current index and fromNotification set to true.
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(playlist.activityName, open.getComponent().getClassName());
		assertEquals(0, open.getIntExtra("AutoPlayTrack", -1));
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// After 1000 ms of looper time on track 0, the newest position broadcast names the file
		// and reports at least 1000 ms.
		idle(1000);
		Intent position = last("POSITION_CHANGED");
		assertEquals("/sdcard/a0.mp3", position.getStringExtra(P + "extra.FILE"));
		assertTrue(position.getIntExtra(P + "extra.SEEK_POSITION", 0) >= 1000);

		send("PAUSE", 0);
		assertState(AudioService.PlayerState.Paused, playlist, 0);
		// No looper time passes between the PAUSE and the PLAY, so the position must come back
		// unchanged.
		int paused = service.getPosition();
		send("PLAY", 0);
		assertState(AudioService.PlayerState.Playing, playlist, 0);
		assertEquals(paused, service.getPosition());

		// The next track is a remote stream: Preparing until the player is ready.
		send("NEXT", 0);
		// Track 1 has a 100 ms preparation, so right after NEXT the service reports Preparing and
		// isStreaming is true.
		assertState(AudioService.PlayerState.Preparing, playlist, 1);
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertTrue(service.isStreaming());
		// A pause while it prepares keeps it paused once prepared; a play then starts it.
		send("PAUSE", 1);
		// Preparation completes inside these 100 ms. The PAUSE sent earlier must still hold
		// afterwards, so the state reads Paused rather than Playing.
		idle(100);
		assertState(AudioService.PlayerState.Paused, playlist, 1);
		send("PLAY", 1);
		assertState(AudioService.PlayerState.Playing, playlist, 1);

		// Track 1 is remote and track 0 is a local file with no preparation delay, so PREVIOUS
		// goes straight to Playing at index 0.
		send("PREVIOUS", 0);
		assertState(AudioService.PlayerState.Playing, playlist, 0);
		send("STOP", 0);
		assertState(AudioService.PlayerState.Stopped, playlist, 0);
		// After STOP the position reads -1, yet the service still holds the same playlist object.
		assertEquals(-1, service.getPosition());
		assertSame(playlist, service.getPlaylist());
	}

	@Test
	public void theEndOfATrackMovesOnAsTheRepeatModeSays()
	{
		Playlist playlist = playlist("r");
		service.setPlaylist(playlist);
		// Set on the service before PLAY. The assertions that follow read the current index back
		// from the playlist as well as from the service.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 2);
		// Track 2 is 5000 ms long, so this idle reaches its end. With ONE_TRACK set, the same
		// index plays again.
		idle(5000);
		assertState(AudioService.PlayerState.Playing, playlist, 2);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS set, the end of the last track wraps to index 0, and TRACK_CHANGED
		// reports 0.
		idle(5000);
		assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertState(AudioService.PlayerState.Playing, playlist, 0);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send("PLAY", 2);
		idle(5000);
		// With OFF set, the end of the last track stops the player and leaves the index at 2.
		assertState(AudioService.PlayerState.Stopped, playlist, 2);
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItAndPlaysOnceLoaded()
	{
		service.setPlaylist(playlist("held"));
		// An explicit intent for AudioService itself, wrapped in a PendingIntent below, so the
		// shadow application records it as a started service when the PendingIntent is sent.
		Intent load = new Intent("load", null, service, AudioService.class);
		Intent play = new Intent(P + "audio.action.PLAY")
			.putExtra(P + "extra.TRACK_INDEX", 2)
			.putExtra(P + "extra.PLAYER_TYPE", 2)
			.putExtra(P + "extra.PLAYLIST_ID", "wanted")
			.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 7, load, 0));
		service.onStartCommand(play, 0, 1);
		// The PLAY names the playlist id "wanted" while the service holds "held". The service
		// therefore sends the load PendingIntent instead of playing.
		assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		// A loaded playlist with a different id does not answer the pending PLAY, so the service
		// stays stopped.
		AudioService.onPlaylistLoaded(playlist("other"));
		idle(0);
		assertTrue(service.isStopped());
		Playlist wanted = playlist("wanted");
		// The matching id is taken as the service's playlist, and the pending PLAY then starts at
		// its TRACK_INDEX of 2.
		AudioService.onPlaylistLoaded(wanted);
		idle(0);
		assertSame(wanted, service.getPlaylist());
		assertState(AudioService.PlayerState.Playing, wanted, 2);
	}

	@Test
	public void aDownloadedCopyPlaysInsteadOfTheStreamFromTheSavedPosition()
	{
		Playlist playlist = playlist("c");
		// The cache maps the remote uri of track 1 to a local copy, marks that copy available, and
		// stores a saved position of 1500 ms for it.
		AudioCacheMap cache = new AudioCacheMap(16, null);
		cache.setFileName("http://127.0.0.1:9/c1.mp3", "/sdcard/c1-copy.mp3");
		cache.setAvailable("http://127.0.0.1:9/c1.mp3", true);
		cache.setProgress("http://127.0.0.1:9/c1.mp3", 1500);
		// Registered under the file name the service looks up. Because registerCache is a static
		// call, the last line of this test registers null again.
		AudioCacheService.registerCache("audio_cache.dat", cache);
		// The player opens the copy's path rather than the stream, so the copy needs its own
		// MediaInfo, here with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/c1-copy.mp3"), new MediaInfo(5000, 0));
		service.setPlaylist(playlist);
		send("PLAY", 1);
		assertState(AudioService.PlayerState.Playing, playlist, 1);
		// Playing from the copy skips the Preparing step that the stream would have needed.
		assertTrue(service.isPlayingFromCache() && !service.isStreaming());
		// a PLAY without SEEK_TO starts where the screens saved the position
		assertEquals(1500, service.getPosition());
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError()
	{
		Playlist playlist = playlist("e");
		// Setting the data source for track 0 throws IOException, so playback never starts.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/e0.mp3"), new IOException("gone"));
		service.setPlaylist(playlist);
		send("PLAY", 0);
		assertState(AudioService.PlayerState.Stopped, playlist, 0);
		// The error text is built from the track title, and no position is ever broadcast for the
		// track.
		assertEquals("Error: Track 0", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertNull(last("POSITION_CHANGED"));
	}
}
