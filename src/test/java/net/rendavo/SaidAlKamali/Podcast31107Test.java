/*
 * Runs the 31107 list screen and its episode screen inside an AppHarness that serves the feed and
 * runs the app's services. open() waits until the feed's three episodes are in the adapter and
 * then lays the list out, so row() can reach each holder. Tests act through context items, row
 * clicks and menu items. They then pump the harness until AudioService or AudioCacheService
 * reaches the expected state, with each pump's result asserted. A pump whose condition never holds
 * only lets that much time pass.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Podcast31107Test
{
	/** The list screen as its launcher entry opens it, once its feed's episodes show. */
	private static Podcast31107 open(AppHarness h) throws Exception
	{
		// setup() takes the activity through create, start and resume, which is when the screen
		// asks for its feed.
		Podcast31107 screen = Robolectric.buildActivity(Podcast31107.class).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(h.pump(5000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
		// RecyclerView creates view holders only during layout, so without this measure and layout
		// at 720 by 1280, findViewHolderForAdapterPosition would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		return screen;
	}

	private static View row(Podcast31107 screen, int position)
	{
		// Throws NullPointerException if the row has not been laid out.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void showsTheFeedAndARowPlaysThroughAudioService() throws Exception
	{
		try (AppHarness h = new AppHarness(0))
		{
			Podcast31107 screen = open(h);
			assertEquals("Podcast 31107", screen.getTitle().toString());
			// Row 0 shows the third episode and row 2 the first, so the list is in reverse feed
			// order.
			assertEquals("Episode three", ((TextView) row(screen, 0).findViewById(R.id.episode_title)).getText().toString());
			assertEquals("Episode one", ((TextView) row(screen, 2).findViewById(R.id.episode_title)).getText().toString());

			// The context item with id 1 and group 14 is handed straight to onContextItemSelected.
			// It ends with the service playing the uri asserted below and row 1's state view
			// shown.
			RoboMenuItem stream = new RoboMenuItem(1);
			stream.setGroupId(14);
			assertTrue(screen.onContextItemSelected(stream));
			AudioService audio = h.service(AudioService.class);
			assertTrue(h.pump(5000, audio::isPlaying));
			assertEquals("http://localhost:8931/episode2.mp3", audio.getCurrentItem().uri);
			assertEquals("net.rendavo.SaidAlKamali.Podcast31107", audio.getPlaylist().id);
			assertTrue(h.pump(2000, () -> row(screen, 1).findViewById(R.id.episode_state).getVisibility() == View.VISIBLE));
		}
	}

	@Test
	public void aRowOpensItsEpisodeWhichDownloadsFirstThenPlays() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (AppHarness h = new AppHarness(0))
		{
			Podcast31107 screen = open(h);
			// The play mode is written after the list opens. It is read when play is clicked, not
			// when the screen opens.
			PreferenceManager.getDefaultSharedPreferences(h.app).edit().putString("play_mode", "DOWNLOAD").commit();
			row(screen, 0).performClick();
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertEquals(Podcast31107_Episode.class.getName(), next.getComponent().getClassName());
			Podcast31107_Episode episode = Robolectric.buildActivity(Podcast31107_Episode.class, next).setup().get();
			assertEquals("Episode three", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
			assertEquals("1 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
			// Gives the new episode screen 500 ms of looper time to bind before the click.
			h.pump(500, () -> false);

			episode.findViewById(R.id.play).performClick();
			AudioService audio = h.service(AudioService.class);
			assertTrue(h.pump(5000, audio::isPlaying));
			String uri = "http://localhost:8931/episode3.mp3";
			assertEquals(uri, audio.getCurrentItem().uri);
			// In DOWNLOAD mode the episode is saved first and then played from the cached copy,
			// and the options menu offers delete.
			assertTrue(h.service(AudioCacheService.class).isSaved(uri));
			assertTrue(audio.isPlayingFromCache());
			assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
		}
	}

	private static Podcast31107_Episode openEpisode(AppHarness h, Podcast31107 screen, int position) throws Exception
	{
		row(screen, position).performClick();
		Podcast31107_Episode episode = Robolectric.buildActivity(Podcast31107_Episode.class,
			shadowOf(screen).getNextStartedActivity()).setup().get();
		h.pump(500, () -> false);
		return episode;
	}

	@Test
	public void aDownloadKeepsTheEpisodesProgressWhileAnotherTrackPlays() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (AppHarness h = new AppHarness(0))
		{
			Podcast31107 screen = open(h);
			RoboMenuItem stream = new RoboMenuItem(1);
			stream.setGroupId(14);
			screen.onContextItemSelected(stream);
			AudioService audio = h.service(AudioService.class);
			assertTrue(h.pump(5000, audio::isPlaying));
			// The other track playing is moved to 30 s before row 0's episode is downloaded.
			audio.seekTo(30000);
			Podcast31107_Episode episode = openEpisode(h, screen, 0);
			episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
			AudioCacheService cache = h.service(AudioCacheService.class);
			String uri = "http://localhost:8931/episode3.mp3";
			assertTrue(h.pump(10000, () -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED));
			// The download must not take over the 30 s position of the track that is playing, so
			// the downloaded episode's progress stays 0.
			assertEquals(0, cache.getProgress(uri));
		}
	}

	@Test
	public void anotherPlaylistsNextTrackLeavesTheEpisodeShown() throws Exception
	{
		try (AppHarness h = new AppHarness(0))
		{
			Podcast31107_Episode episode = openEpisode(h, open(h), 0);
			AudioService audio = h.service(AudioService.class);
			audio.setPlaylist(new Playlist.PlaylistExpander("Other", "Other").addTracks(new String[] { "one.mp3", "two.mp3" },
				new String[] { "One", "Two" }, new String[] { "", "" }, new String[] { "file", "file" }).build());
			// The service now holds a two-track playlist with another id. Two NEXT commands go in
			// with start ids 1 and 2.
			audio.onStartCommand(new Intent(audio.getNextAction()), 0, 1);
			audio.onStartCommand(new Intent(audio.getNextAction()), 0, 2);
			h.pump(300, () -> false);
			// The shown episode still reads "1 of 3", so track changes in another playlist leave
			// the screen unchanged.
			assertEquals("1 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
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
			// The harness itself builds the screen, fires the two cache passes and checks the
			// stop.
			h.stopDuringCachePasses(Podcast31107.class);
		}
	}
}
