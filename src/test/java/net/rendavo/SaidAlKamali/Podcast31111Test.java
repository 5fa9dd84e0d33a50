/*
 * Checks the Podcast31111 list screen against a feed served by AppHarness. It covers the row
 * order, playing a row through AudioService and cycling repeat modes. It also covers track info
 * for a live stream and for one whose status page is unreadable, and the episode screen's fields,
 * play, pause and share text. Each test opens the screen with open, which waits for the three
 * rows, and then reads state from the service or from the screen's public fields. A local
 * HttpServer serves a page without stream status and is stopped in a finally block even if the
 * harness fails.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The Podcast31111 list screen, its track info and its episode screen, with AppHarness serving the feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31111Test
{
	/**
	 * Builds a context-menu item whose group picks the action and whose item id carries the row
	 * index.
	 */
	private static RoboMenuItem contextItem(int group, int index)
	{
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		return item;
	}

	/** Opens the list screen and waits until it shows the feed's episodes. */
	private static Podcast31111 open(AppHarness harness) throws Exception
	{
		Podcast31111 screen = Robolectric.buildActivity(Podcast31111.class).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(harness.pump(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
		return screen;
	}

	/**
	 * Reads the row's AudioItem from the adapter instead of a view, so the rows need no layout.
	 */
	private static String title(RecyclerView list, int row)
	{
		return ((AudioItem) ((PodcastListAdapter) list.getAdapter()).getItem(row)).title;
	}

	@Test
	public void opensWithTheFeedsEpisodesPlaysARowThroughTheServiceAndCyclesRepeat() throws Exception
	{
		try (AppHarness harness = new AppHarness(0))
		{
			Podcast31111 screen = open(harness);
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			assertEquals("Episode three|Episode two|Episode one", title(list, 0) + "|" + title(list, 1) + "|" + title(list, 2));

			AudioService service = harness.service(AudioService.class);
			// Group 15 with row 1 is expected to play episode2.mp3, the second row in newest-first
			// order.
			screen.onContextItemSelected(contextItem(15, 1));
			assertTrue(harness.pump(5000, () -> service.getState() == AudioService.PlayerState.Playing));
			assertEquals("http://localhost:8931/episode2.mp3", service.getCurrentItem().uri);

			// the repeat indicator cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF on the playing list
			String modes = "";
			// Three clicks starting from OFF pass through every mode and return to OFF. Each
			// click's result is read from the playing playlist, and the trailing space is part of
			// the expected string.
			for (int i = 0; i < 3; i++)
			{
				screen.findViewById(R.id.indicator_repeat).performClick();
				modes += service.getPlaylist().repeatMode + " ";
			}
			assertEquals("ONE_TRACK ALL_TRACKS OFF ", modes);
		}
	}

	@Test
	public void trackInfoShowsTheLiveStatusAndRemembersAStreamWhosePageIsBad() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back below to build badUri.
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every path with a 200 page that holds no stream status, so the second track's
		// info has no status text to show.
		bad.createContext("/", exchange -> {
			byte[] body = "<html>no status here</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		bad.start();
		String badUri = "http://127.0.0.1:" + bad.getAddress().getPort() + "/stream";
		try (AppHarness harness = new AppHarness(0))
		{
			Podcast31111 screen = open(harness);
			Podcast31111_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Podcast31111.class.getName(), "Live")
				.addTracks(new String[] { "http://localhost:8931/stream", badUri }, new String[] { "Radio", "Bad radio" },
					new String[] { "On air", "Off air" }, new String[] { "live", "live" }).build());
			LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
				"net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
			// The condition is never true, so this just lets the broadcast and list refresh run
			// for the whole limit; its result is ignored.
			harness.pump(200, () -> false);

			screen.onContextItemSelected(contextItem(6, 0));
			assertTrue(harness.pump(5000, () -> screen.showingTrackInfo));
			Dialog dialog = ShadowDialog.getLatestDialog();
			String nl = System.getProperty("line.separator");
			assertEquals("Radio" + nl + nl + "Live song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Stream is online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 12" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());

			// Cleared so the next wait only passes once the second track's info is shown.
			screen.showingTrackInfo = false;
			System.clearProperty("http.proxyHost"); // the bad page's own server is reached directly
			screen.onContextItemSelected(contextItem(6, 1));
			assertTrue(harness.pump(5000, () -> screen.showingTrackInfo));
			// lastBadHtml holds the uri of the stream whose status page could not be read.
			assertEquals(badUri, screen.lastBadHtml);
			// (Robolectric prepares a managed dialog only once, so the fields are read instead of the view)
			assertEquals("Bad radio|", screen.trackInfoTitle + "|" + screen.trackInfoShoutcast);
		}
		finally
		{
			bad.stop(0);
		}
	}

	@Test
	public void aRowOpensItsEpisodeWhichShowsPlaysPausesAndSharesIt() throws Exception
	{
		try (AppHarness harness = new AppHarness(0))
		{
			Podcast31111 screen = open(harness);
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			// The layout above gives the rows view holders; row 1 is Episode two.
			list.findViewHolderForAdapterPosition(1).itemView.performClick();
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertEquals(Podcast31111_Episode.class.getName(), started.getComponent().getClassName());

			Podcast31111_Episode episode = Robolectric.buildActivity(Podcast31111_Episode.class, started).setup().get();
			// Lets the episode screen finish loading its row before the text views are read; the
			// result is ignored.
			harness.pump(200, () -> false);
			assertEquals("Episode two", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
			assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
			assertTrue(((TextView) episode.findViewById(R.id.date_text)).getText().length() > 0);
			assertEquals("The second sample episode.", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());

			AudioService service = harness.service(AudioService.class);
			episode.findViewById(R.id.play).performClick();
			assertTrue(harness.pump(5000, () -> service.getState() == AudioService.PlayerState.Playing));
			assertEquals("http://localhost:8931/episode2.mp3", service.getCurrentItem().uri);
			episode.findViewById(R.id.pause).performClick();
			assertTrue(harness.pump(5000, () -> service.getState() == AudioService.PlayerState.Paused));

			// Share starts an activity whose EXTRA_TEXT names the episode and the show, then ends
			// with the episode's uri.
			shadowOf(episode).clickMenuItem(R.id.share);
			String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(text, text.startsWith("Listening to Episode two (Said Al Kamali, ") && text.endsWith(") http://localhost:8931/episode2.mp3"));
			// split drops trailing empty strings and the text ends with the uri, so exactly two
			// parts means the split string occurs once.
			assertEquals(text, 2, text.split("2026").length);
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
			h.stopDuringCachePasses(Podcast31111.class);
		}
	}
}
