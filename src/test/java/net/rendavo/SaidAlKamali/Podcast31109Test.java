/*
 * Drives the Podcast31109 list screen through Robolectric, with a fresh AppHarness in each test,
 * and waits on harness.pump until the feed's three rows are bound before acting. One test follows
 * a row click into the episode screen. One swaps in a single-track live playlist by local
 * broadcast and opens track info. One hands the stop-during-cache check to the harness. Each
 * harness is closed by try-with-resources, so nothing it started outlives its test.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Podcast31109Test
{
	/**
	 * Action prefix of the playlist manager's broadcasts; the live test appends PLAYLIST_LOADED to
	 * it to form the action it sends.
	 */
	private static final String MANAGER = "net.rendavo.SaidAlKamali.Podcast31109.PlaylistManager.broadcast.";

	/**
	 * Returns only once the adapter reports the given row count and the RecyclerView has child
	 * views, since callers read rows through getChildAt, which sees only laid-out children.
	 */
	private static Podcast31109 open(AppHarness h, int rows) throws Exception
	{
		Podcast31109 screen = Robolectric.buildActivity(Podcast31109.class).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(h.pump(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
			&& list.getChildCount() > 0));
		return screen;
	}

	@Test
	public void opensWithTheFeedsEpisodesAndARowOpensItsEpisode() throws Exception
	{
		try (AppHarness h = new AppHarness(0))
		{
			Podcast31109 screen = open(h, 3);
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			// Child 1 is the second row, and the feed lists newest first, so this row holds
			// Episode two.
			assertEquals("Episode two", ((TextView) list.getChildAt(1).findViewById(R.id.episode_title)).getText());
			list.getChildAt(1).performClick();
			Intent intent = shadowOf(screen).getNextStartedActivity();
			assertEquals(Podcast31109_Episode.class.getName(), intent.getComponent().getClassName());
			Podcast31109_Episode episode = Robolectric.buildActivity(Podcast31109_Episode.class, intent).setup().get();
			assertEquals("Episode two", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
			// The episode screen numbers rows from one, so index 1 of 3 reads 2 of 3.
			assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
		}
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws Exception
	{
		try (AppHarness h = new AppHarness(0))
		{
			Podcast31109 screen = open(h, 3);
			// the playlist manager hands the screen a playlist with a live stream
			Playlist live = new Playlist.PlaylistExpander(Podcast31109.class.getName(), "Live")
				.addTracks(new String[] {"http://localhost:8931/stream"}, new String[] {"Radio"}, new String[] {""},
					new String[] {"live"}).build();
			Podcast31109_PlaylistManager.setCurrentPlaylist(live);
			LocalBroadcastManager.getInstance(screen)
				.sendBroadcast(new Intent(MANAGER + "PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
			// Runs the main looper so the broadcast reaches the screen and its list switches
			// before the context item is chosen.
			shadowOf(Looper.getMainLooper()).idle();
			RoboMenuItem item = new RoboMenuItem(0);
			item.setGroupId(6);
			screen.onContextItemSelected(item);
			assertTrue(h.pump(10000, () -> screen.showingTrackInfo));
			TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
			assertTrue(text.getText().toString(), text.getText().toString().startsWith(screen.getString(R.string.metadata_status_online)));
			assertTrue(screen.trackInfoTitle.endsWith("Live song"));
		}
	}

	/**
	 * Two cache passes start (the cache file is reported loaded twice) and the screen stops while the
	 * first is at a row: no pass may go on over the service that onStop clears.
	 */
	@Test
	public void stoppingTheScreenEndsEveryCachePassStartedBeforeIt() throws Exception
	{
		try (AppHarness h = new AppHarness(0))
		{
			h.stopDuringCachePasses(Podcast31109.class);
		}
	}
}
