/*
 * Tests the 31108 list screen and its episode screen end to end through AppHarness. Before each
 * test, external storage is marked mounted, the screen is built, and the test waits up to 10 s
 * until the list holds three episodes and AudioService has a playlist. The harness is closed after
 * each test. Row actions go through context(), which builds the row's real context menu and
 * selects the first item of a group. Tests then pump the harness and assert on service and cache
 * state, on started intents, and on toasts and dialogs.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The list screen of podcast 31108 as the app joins it: feed served by AppHarness, services bound and run by it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31108Test
{
	static final String X = "net.rendavo.SaidAlKamali.";
	/**
	 * The uri of row 0's episode, which the play, download, share, track-info and ringtone tests
	 * use.
	 */
	static final String EPISODE = "http://localhost:8931/episode3.mp3";
	private AppHarness h;
	private Podcast31108 screen;
	private RecyclerView list;

	@Before
	public void open() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		h = new AppHarness(0);
		screen = Robolectric.buildActivity(Podcast31108.class).setup().get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Both conditions matter: several tests read the playlist from the service right away, not
		// only the list rows.
		assertTrue(h.pump(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
			&& h.service(AudioService.class).getPlaylist() != null));
	}

	@After
	public void close() throws Exception
	{
		h.close();
	}

	/** Picks the group's item from the row's context menu, as a long press offers it. */
	private void context(int group, int position)
	{
		// The context menu is built from the screen's own items for that row, so a missing group
		// fails the test instead of passing silently.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateItemContextMenu(menu, position);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no item of group " + group);
	}

	@Test
	public void showsTheFeedAndPlaysARow() throws Exception
	{
		// Child views exist only once the list has laid out, so this waits for three attached rows
		// before reading their titles.
		assertTrue(h.pump(1000, () -> list.getChildCount() == 3));
		assertEquals("Episode three", ((TextView) list.getChildAt(0).findViewById(R.id.episode_title)).getText().toString());
		assertEquals("Episode one", ((TextView) list.getChildAt(2).findViewById(R.id.episode_title)).getText().toString());

		List<Intent> states = new ArrayList<>();
		IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent);
			}
		}, filter);
		context(14, 0);
		AudioService service = h.service(AudioService.class);
		assertTrue(h.pump(5000, () -> service.isPlaying()));
		assertEquals(EPISODE, service.getCurrentItem().uri);
		// The newest STATE_CHANGED must carry the state name Playing and the same item the service
		// plays.
		Intent state = states.get(states.size() - 1);
		assertEquals("Playing", state.getStringExtra(X + "extra.STATE"));
		assertEquals(EPISODE, ((AudioItem) state.getParcelableExtra(X + "extra.CURRENT_ITEM")).uri);

		// goto_current_track opens the episode screen at the playing track's index, which is 0
		// here.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent current = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast31108_Episode.class.getName(), current.getComponent().getClassName());
		assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void downloadActionSavesTheEpisode() throws Exception
	{
		context(12, 0);
		AudioCacheService cache = h.service(AudioCacheService.class);
		assertTrue(h.pump(10000, () -> cache.getStatus(EPISODE) == CacheItem.CacheStatus.DOWNLOADED));
		// The saved copy must be exactly 64 * 1024 bytes long.
		assertTrue(new java.io.File(cache.getFilePath(EPISODE)).length() == 64 * 1024);
	}

	@Test
	public void repeatCyclesAndReachesTheService() throws Exception
	{
		Playlist playlist = h.service(AudioService.class).getPlaylist();
		// Starting from a fresh playlist, each click on indicator_repeat steps the mode from
		// ONE_TRACK to ALL_TRACKS to OFF, and shows the matching toast.
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for (int i = 0; i < 3; i++)
		{
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(modes[i], playlist.repeatMode);
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		// The menu item sets ALL_TRACKS directly, whatever mode is current.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
	}

	@Test
	public void refreshExpandsTheFeedAgain() throws Exception
	{
		Playlist before = Podcast31108_PlaylistManager.getCurrentPlaylist();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		// peek leaves the EXPAND intent in the queue so the harness can still run it.
		assertEquals(X + "Podcast31108.PlaylistManager.action.EXPAND", shadowOf(h.app).peekNextStartedService().getAction());
		// Waits until the manager holds a new playlist object, reports SAVED, and the list shows
		// three items again.
		assertTrue(h.pump(5000, () -> Podcast31108_PlaylistManager.getCurrentPlaylist() != before
			&& Podcast31108_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED && list.getAdapter().getItemCount() == 3));
	}

	@Test
	public void trackInfoShowsALiveStreamOrAToastWhenItFails() throws Exception
	{
		// Reading metadata for EPISODE with empty headers throws, so the track-info action ends in
		// the "Unable to get track info" toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
			new IllegalArgumentException());
		context(6, 0);
		assertTrue(h.pump(5000, () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast())));

		Playlist live = new Playlist.PlaylistExpander(screen).addTracks(new String[] { "http://localhost:8931/stream" },
			new String[] { "Radio" }, new String[] { "Live radio" }, new String[] { "live" }).build();
		Podcast31108_PlaylistManager.setCurrentPlaylist(live);
		// PLAYLIST_LOADED is sent by hand so the screen reloads the one-track live playlist set
		// just above.
		LocalBroadcastManager.getInstance(h.app).sendBroadcast(
			new Intent(X + "Podcast31108.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		assertTrue(h.pump(500, () -> list.getAdapter().getItemCount() == 1));
		context(6, 0);
		// showingTrackInfo turns true once the info dialog is up, so this waits for it before
		// reading the dialog's views.
		assertTrue(h.pump(5000, () -> screen.showingTrackInfo));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		String nl = System.getProperty("line.separator");
		// Lines are joined with the system line separator. The title view holds the item title, a
		// blank line and the current song.
		assertEquals("Radio" + nl + nl + "Live song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Stream is online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 12" + nl
			+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
	}

	@Test
	public void sharesTheEpisodeAndOpensTheSettings() throws Exception
	{
		context(4, 0);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// Only the start and the end of the share text are fixed. The failure message shows the
		// whole text.
		assertTrue(text, text.startsWith("Listening to Episode three (") && text.endsWith(") " + EPISODE));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ringtoneAsksForThePermissionsThenReachesTheService() throws Exception
	{
		AppOpsManager appOps = (AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE);
		// With the write-settings app op errored, the ringtone action first asks for permission in
		// a dialog. The positive button opens the system's write-settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		context(1, 0);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
			((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// After the op is allowed, the result for request code 50 leads on to a storage permission
		// request with code 1. Granting it starts SetRingtoneService.
		screen.onActivityResult(50, 0, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			new int[] { PackageManager.PERMISSION_GRANTED });
		Intent intent = shadowOf(h.app).getNextStartedService();
		// Skips the other services the harness and screens start. This throws NullPointerException
		// if SetRingtoneService was never started.
		while (!intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
			intent = shadowOf(h.app).getNextStartedService();
		assertEquals(EPISODE, ((AudioItem) intent.getParcelableExtra(X + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(1, intent.getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	/** The episode screen as a row click opens it. */
	private Podcast31108_Episode openEpisode() throws Exception
	{
		assertTrue(h.pump(1000, () -> list.getChildCount() == 3));
		// A plain click on row 0 opens the episode screen, and this helper then builds that
		// activity from the started intent.
		list.getChildAt(0).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast31108_Episode.class.getName(), intent.getComponent().getClassName());
		Podcast31108_Episode episode = Robolectric.buildActivity(Podcast31108_Episode.class, intent).setup().get();
		h.pump(300, () -> false);
		return episode;
	}

	private static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void episodeShowsItsTrackAndPlaysPausesAndSeeks() throws Exception
	{
		Podcast31108_Episode episode = openEpisode();
		assertEquals("Episode three", text(episode, R.id.title_text));
		assertEquals("1 of 3", text(episode, R.id.track_text));
		assertEquals("The third sample episode.", text(episode, R.id.description_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertTrue(text(episode, R.id.date_text).length() > 0);

		AudioService service = h.service(AudioService.class);
		View play = episode.findViewById(R.id.play);
		View pause = episode.findViewById(R.id.pause);
		play.performClick();
		assertTrue(h.pump(5000, () -> service.isPlaying() && pause.getVisibility() == View.VISIBLE));
		assertEquals(EPISODE, service.getCurrentItem().uri);
		assertEquals(View.GONE, play.getVisibility());

		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts like a drag to 30000 ms. The service then
		// seeks there, and the position is saved as the episode's cache progress.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		assertTrue(h.pump(2000, () -> service.getPosition() / 1000 == 30));
		assertEquals(30000, h.service(AudioCacheService.class).getProgress(EPISODE));

		pause.performClick();
		assertTrue(h.pump(5000, () -> service.isPaused() && play.getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, pause.getVisibility());
		assertEquals(episode.getString(R.string.status_paused), text(episode, R.id.status_text));
	}

	@Test
	public void episodeDownloadsShowingProgressThenDeletesAndShares() throws Exception
	{
		Podcast31108_Episode episode = openEpisode();
		AudioCacheService cache = h.service(AudioCacheService.class);
		List<String> shown = new ArrayList<>();
		((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(android.text.Editable s)
			{
				shown.add(s.toString());
			}
		});
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
		assertTrue(h.pump(10000, () -> cache.getStatus(EPISODE) == CacheItem.CacheStatus.DOWNLOADED
			&& text(episode, R.id.status_text).equals(episode.getString(R.string.status_downloaded))));
		// The total is formatted the way the screen formats it. The bar's maximum is the same byte
		// count passed through toProgressUnits.
		String total = " of " + android.text.format.Formatter.formatFileSize(episode, 64 * 1024);
		assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Downloading ") && t.endsWith(total)));
		assertEquals(TimeFormatter.toProgressUnits(64 * 1024), ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
		java.io.File file = new java.io.File(cache.getFilePath(EPISODE));
		assertTrue(file.exists());

		RoboMenu menu = new RoboMenu(episode);
		// Create and then prepare, so delete's visibility reflects the downloaded state.
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
		episode.onOptionsItemSelected(menu.findItem(R.id.delete));
		// Delete removes both the file and the saved mark, and the status text changes to deleted.
		assertTrue(h.pump(5000, () -> !file.exists() && !cache.isSaved(EPISODE)));
		assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));

		episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent send = shadowOf(episode).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String share = send.getStringExtra(Intent.EXTRA_TEXT);
		// The share text ends with a closing parenthesis and a space followed by the uri.
		assertTrue(share, share.startsWith("Listening to Episode three (Said Al Kamali, ") && share.endsWith(") " + EPISODE));
	}

	@Test
	public void episodeInDownloadModeDownloadsThenPlaysTheCopy() throws Exception
	{
		// play_mode is stored as the enum's name, the same form the settings screen writes.
		PreferenceManager.getDefaultSharedPreferences(h.app).edit().putString("play_mode", PlayMode.DOWNLOAD.name()).commit();
		Podcast31108_Episode episode = openEpisode();
		episode.findViewById(R.id.play).performClick();
		AudioService service = h.service(AudioService.class);
		assertTrue(h.pump(10000, () -> service.isPlaying()));
		assertTrue(service.isPlayingFromCache());
		assertEquals(EPISODE, service.getCurrentItem().uri);
	}

	@Test
	public void episodeDownloadKeepsItsProgressWhileAnotherTrackPlays() throws Exception
	{
		// Group 14 on row 1 plays another episode, which is then moved to 30 s before row 0's
		// episode is downloaded.
		context(14, 1);
		AudioService service = h.service(AudioService.class);
		assertTrue(h.pump(5000, () -> service.isPlaying()));
		service.seekTo(30000);
		Podcast31108_Episode episode = openEpisode();
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
		AudioCacheService cache = h.service(AudioCacheService.class);
		assertTrue(h.pump(10000, () -> cache.getStatus(EPISODE) == CacheItem.CacheStatus.DOWNLOADED));
		// The download leaves row 0's episode at progress 0 instead of taking the other track's 30
		// s.
		assertEquals(0, cache.getProgress(EPISODE));
	}

	/**
	 * Two cache passes start (the cache file is reported loaded twice) and the screen stops while the
	 * first is at a row: no pass may go on over the service that onStop clears.
	 */
	@Test
	public void stoppingTheScreenEndsEveryCachePassStartedBeforeIt() throws Exception
	{
		// Same check as the 31107 screen's, run by the harness against this screen class.
		h.stopDuringCachePasses(Podcast31108.class);
	}
}
