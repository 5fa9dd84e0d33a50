/*
 * Exercises the Podcast31110 list screen and its episode screen on the harness's sample feed.
 * setUp marks external storage mounted, starts a fresh AppHarness and keeps its AudioService, and
 * tearDown closes the harness. Helpers open the list and wait for its three rows, click a row to
 * build the episode screen from the intent it starts, and poll the service until a given track
 * reaches a given state. The tests cover playing a row from the context menu, live track info,
 * play and pause from the episode screen, download-first playback, and a download that runs while
 * another track plays.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The list screen of podcast 31110 and its episode screen, on the sample feed that AppHarness serves. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31110Test
{
	/**
	 * Created for each test in setUp and closed in tearDown, so no test sees state left by
	 * another.
	 */
	private AppHarness h;
	private AudioService audio;

	@Before
	public void setUp() throws Exception
	{
		// Set before any screen starts, so code that checks the external storage state sees it
		// mounted during every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		h = new AppHarness(0);
		audio = h.service(AudioService.class);
	}

	@After
	public void tearDown() throws Exception
	{
		h.close();
	}

	/** Opens the list screen and waits for the feed's episodes. */
	private Podcast31110 openList() throws Exception
	{
		Podcast31110 list = Robolectric.buildActivity(Podcast31110.class).setup().get();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertTrue(h.pump(10000, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3));
		return list;
	}

	/** Clicks the row and opens the episode screen that the click starts. */
	private Podcast31110_Episode openEpisode(Podcast31110 list, int row) throws Exception
	{
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		// Measuring and laying out the list gives it a size, so findViewHolderForAdapterPosition
		// can return a holder for the row instead of null.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		rows.findViewHolderForAdapterPosition(row).itemView.performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast31110_Episode.class.getName(), started.getComponent().getClassName());
		Podcast31110_Episode episode = Robolectric.buildActivity(Podcast31110_Episode.class, started).setup().get();
		// The result is not asserted; this only gives the service time to receive a playlist
		// before the episode screen is returned.
		h.pump(2000, () -> audio.getPlaylist() != null);
		return episode;
	}

	private static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean playing(int index, AudioService.PlayerState state) throws Exception
	{
		// Rows map to files in reverse: index 0 is episode3.mp3, index 1 is episode2.mp3 and index
		// 2 is episode1.mp3, so the uri check pins the track as well as the index and state.
		return h.pump(10000, () -> audio.getState() == state && audio.currentTrackIndex == index
			&& audio.getCurrentItem().uri.equals("http://localhost:8931/episode" + (3 - index) + ".mp3"));
	}

	private static RoboMenuItem contextItem(int group, int row)
	{
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	@Test
	public void listShowsTheFeedAndARowPlays() throws Exception
	{
		Podcast31110 list = openList();
		PodcastListAdapter adapter = (PodcastListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
		assertEquals("Episode three", ((AudioItem) adapter.getItem(0)).title);
		assertEquals("Episode one", ((AudioItem) adapter.getItem(2)).title);

		// Context group 14 on row 1 is expected to start that row; playing then waits for the
		// service to reach it.
		list.onContextItemSelected(contextItem(14, 1));
		assertTrue(playing(1, AudioService.PlayerState.Playing));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws Exception
	{
		Podcast31110 list = openList();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast31110.class.getName(), "Live");
		Podcast31110_PlaylistManager.setCurrentPlaylist(expander.addTracks(new String[] {"http://localhost:8931/stream"},
			new String[] {"Radio"}, new String[] {"On air"}, new String[] {"live"}).build());
		LocalBroadcastManager.getInstance(list).sendBroadcast(
			new Intent(Podcast31110_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		// A count of one shows the screen has replaced the feed with the broadcast live playlist
		// before its menu is used.
		assertTrue(h.pump(2000, () -> rows.getAdapter().getItemCount() == 1));

		list.onContextItemSelected(contextItem(6, 0));
		assertTrue(h.pump(10000, () -> ShadowDialog.getLatestDialog() != null
			&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's texts are compared with the platform line separator between their lines.
		String nl = System.getProperty("line.separator");
		assertEquals("Radio" + nl + nl + "Live song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Stream is online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 12" + nl
			+ "Max listeners: 100" + nl + "Bitrate: 128 kbps",
			((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
		assertEquals("On air", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void episodeScreenShowsTheRowAndItsPlayAndPauseReachTheService() throws Exception
	{
		Podcast31110 list = openList();
		Podcast31110_Episode episode = openEpisode(list, 1);
		assertEquals("Episode two", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("The second sample episode.", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		assertTrue(playing(1, AudioService.PlayerState.Playing));
		episode.findViewById(R.id.pause).performClick();
		assertTrue(playing(1, AudioService.PlayerState.Paused));
	}

	@Test
	public void playInDownloadFirstModeEndsDownloadedAndPlaysTheCopy() throws Exception
	{
		Podcast31110 list = openList();
		// commit writes the mode synchronously, so it is in place before the episode screen starts
		// and before play is pressed.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("play_mode", PlayMode.DOWNLOAD.name()).commit();
		Podcast31110_Episode episode = openEpisode(list, 2);
		episode.findViewById(R.id.play).performClick();
		assertTrue(h.pump(10000, () -> "Downloaded".equals(text(episode, R.id.status_text))));
		// Row 2 is the oldest episode, so its saved copy is episode1.mp3.
		assertTrue(h.service(AudioCacheService.class).isSaved("http://localhost:8931/episode1.mp3"));
		assertTrue(playing(2, AudioService.PlayerState.Playing));
		assertTrue(audio.isPlayingFromCache());
	}

	@Test
	public void episodeDownloadKeepsItsProgressWhileAnotherTrackPlays() throws Exception
	{
		Podcast31110 list = openList();
		list.onContextItemSelected(contextItem(14, 1));
		assertTrue(playing(1, AudioService.PlayerState.Playing));
		// Moves the playing track to a non-zero position before the download starts on a different
		// row.
		audio.seekTo(30000);
		Podcast31110_Episode episode = openEpisode(list, 0);
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
		AudioCacheService cache = h.service(AudioCacheService.class);
		String uri = "http://localhost:8931/episode3.mp3";
		assertTrue(h.pump(10000, () -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED));
		// Once the episode reads DOWNLOADED its progress must be 0, unaffected by the other
		// track's position set above.
		assertEquals(0, cache.getProgress(uri));
	}

	/**
	 * Two cache passes start (the cache file is reported loaded twice) and the screen stops while the
	 * first is at a row: no pass may go on over the service that onStop clears.
	 */
	@Test
	public void stoppingTheScreenEndsEveryCachePassStartedBeforeIt() throws Exception
	{
		h.stopDuringCachePasses(Podcast31110.class);
	}
}
