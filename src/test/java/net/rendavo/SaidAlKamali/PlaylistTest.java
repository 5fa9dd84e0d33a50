/*
 * Tests how playlists are built from resource arrays and RSS feeds, and tests the per-podcast
 * playlist manager services. serveFeed runs a local HttpServer that answers any path ending in
 * .rss with FEED and any other path with 404, and it makes this server the JVM's HTTP proxy;
 * stopServer undoes all three properties. The manager tests call onHandleIntent directly, then
 * idle the main looper so the local broadcasts are delivered. They compare the ordered strings
 * that listen() records. The static LocalBroadcastManager is reset before each test so receivers
 * from earlier tests drop away.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Four items. The one without an enclosure must be skipped, leaving 3. In item one, title wins
	 * over itunes:title, the CDATA description keeps its HTML, 1:02:03 gives 3723 s, and
	 * itunes:author is used. In item two, 4:05 gives 245 s and the plain author is kept. Item
	 * three has 59 s and no author at all.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
		+ "<item><title>One</title><itunes:title>Not this</itunes:title><description><![CDATA[<b>first</b>]]></description>"
		+ "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
		+ "<author>ann@example.com</author><itunes:author>Ann</itunes:author>"
		+ "<enclosure url=\"http://example.com/1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
		+ "<item><title>Two</title><itunes:duration>4:05</itunes:duration><author>bob@example.com (Bob)</author>"
		+ "<enclosure url=\"http://example.com/2.mp3\" type=\"audio/mpeg\"/></item>"
		+ "<item><title>No enclosure</title></item>"
		+ "<item><title>Three</title><itunes:duration>59</itunes:duration>"
		+ "<enclosure url=\"http://example.com/3.mp3\" type=\"audio/mpeg\"/></item>"
		+ "</channel></rss>";
	/**
	 * Prefix shared by the extras of every podcast's manager. Only the broadcast and action names
	 * carry the podcast number.
	 */
	private static final String PM = "net.rendavo.SaidAlKamali.PlaylistManager.extra.";

	private HttpServer server;

	@Before
	public void serveFeed() throws Exception
	{
		// Port 0 lets the system choose a free port, which the proxy property below reads back. A
		// backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = FEED.getBytes("UTF-8");
			boolean found = exchange.getRequestURI().getPath().endsWith(".rss");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (found)
					out.write(body);
			}
		});
		server.start();
		// the podcast arrays name the feed at localhost:8931, reached through this server as an HTTP proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// The JVM's default non-proxy list covers localhost, so emptying it sends local hosts
		// through the proxy too.
		System.setProperty("http.nonProxyHosts", "");
		// the broadcast manager is static: start each test without the last one's receivers
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopServer()
	{
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	/** Notes each broadcast of the podcast's manager, with its status. */
	private static List<String> listen(String podcast)
	{
		// The broadcast actions carry the podcast number in their prefix, so a listener for one
		// podcast hears only that podcast's manager.
		String prefix = "net.rendavo.SaidAlKamali.Podcast" + podcast + ".PlaylistManager.";
		final List<String> heard = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + b);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(PM + "STATUS");
				// Each broadcast is recorded as the last dot-separated part of its action plus any
				// STATUS extra, for example "PLAYLIST_NOT_LOADED STALE".
				heard.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
			}
		}, filter);
		return heard;
	}

	/** The playlist that the 31111 screen hands its manager to expand. */
	private static Playlist template()
	{
		// The template carries the folder and the episode activity. assertEpisodes checks that
		// both survive expansion, saving and loading.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("net.rendavo.SaidAlKamali.Podcast31111", "P");
		template.folder = "Podcast31111/podcast_playlist_4";
		template.activityClassName = "net.rendavo.SaidAlKamali.Podcast31111_Episode";
		return template.build();
	}

	/** The podcast's manager request that expands the 31111 arrays and saves the result. */
	private static Intent expand(String podcast)
	{
		// The four resource arrays hold the 31111 tracks. SAVE_AFTER_EXPANDING makes the manager
		// write FILENAME afterwards, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
		return new Intent("net.rendavo.SaidAlKamali.Podcast" + podcast + ".PlaylistManager.action.EXPAND")
			.putExtra(PM + "FILES_RES_ID", R.array.Podcast31111_track_files)
			.putExtra(PM + "TITLES_RES_ID", R.array.Podcast31111_track_titles)
			.putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Podcast31111_track_descriptions)
			.putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Podcast31111_track_types)
			.putExtra(PM + "FILENAME", "Podcast31111_playlist.json")
			.putExtra(PM + "SAVE_AFTER_EXPANDING", true);
	}

	/** The manager expands the podcast's real arrays, saves, loads back, and reports STALE and NOT_FOUND. */
	@Test
	public void managerExpandsFeedSavesAndLoadsIt() throws Exception
	{
		Podcast31111_PlaylistManager manager = Robolectric.buildService(Podcast31111_PlaylistManager.class).create().get();
		List<String> heard = listen("31111");
		Podcast31111_PlaylistManager.setCurrentPlaylist(template());
		manager.onHandleIntent(expand("31111"));
		Playlist expanded = Podcast31111_PlaylistManager.getCurrentPlaylist();
		assertEpisodes(expanded);

		// Loading the saved file yields a new object with the same content, so the save and load
		// keep every checked field.
		manager.onHandleIntent(new Intent(Podcast31111_PlaylistManager.ACTION_LOAD).putExtra(PM + "FILENAME", "Podcast31111_playlist.json"));
		assertNotSame(expanded, Podcast31111_PlaylistManager.getCurrentPlaylist());
		assertEpisodes(Podcast31111_PlaylistManager.getCurrentPlaylist());
		// The file is now at least 5 ms old, more than the 1 ms MAX_AGE below, so that load is
		// refused as STALE.
		Thread.sleep(5);
		manager.onHandleIntent(new Intent(Podcast31111_PlaylistManager.ACTION_LOAD).putExtra(PM + "FILENAME", "Podcast31111_playlist.json")
			.putExtra(PM + "MAX_AGE_MILLISECS", 1L));
		// A load intent for a file that does not exist is refused with NOT_FOUND, and readStatus
		// keeps that last status.
		manager.onHandleIntent(Podcast31111_PlaylistManager.createLoadIntent(manager, "missing.json"));
		// The broadcasts sit in the queue until the looper idles, so the order is checked only
		// after this.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND]",
			heard.toString());
		assertEquals(PlaylistStatus.NOT_FOUND, Podcast31111_PlaylistManager.readStatus(manager));
	}

	/** An expansion answers a PLAY that waits in AudioService for that playlist. */
	@Test
	public void anExpandedPlaylistGoesToTheAudioService()
	{
		// From here on, every data source is 60 s long with a 10 ms preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		// The PLAY asks for the 31111 playlist id while the service holds no playlist. It
		// therefore waits for that playlist to arrive.
		audio.get().onStartCommand(new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY")
			.putExtra("net.rendavo.SaidAlKamali.extra.PLAYLIST_ID", "net.rendavo.SaidAlKamali.Podcast31111"), 0, 1);
		Podcast31107_PlaylistManager.setCurrentPlaylist(template());
		// The 31107 manager expands a template whose id belongs to 31111. The waiting PLAY is
		// answered by that id, whichever manager produces it.
		Robolectric.buildService(Podcast31107_PlaylistManager.class).create().get().onHandleIntent(expand("31107"));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(Podcast31107_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());
		// The service is destroyed here, while the other tests never tear theirs down.
		audio.destroy();
	}

	/** A file that holds no playlist ends the load in ERROR_LOADING, not in LOADING. */
	@Test
	public void anInvalidFileEndsTheLoadInError() throws Exception
	{
		Podcast31110_PlaylistManager manager = Robolectric.buildService(Podcast31110_PlaylistManager.class).create().get();
		List<String> heard = listen("31110");
		// Mode 0 is MODE_PRIVATE, so the file lands in the app's own files directory, where the
		// load intent looks by name.
		try (OutputStream out = manager.openFileOutput("bad.json", 0))
		{
			out.write("not a playlist".getBytes("UTF-8"));
		}
		manager.onHandleIntent(Podcast31110_PlaylistManager.createLoadIntent(manager, "bad.json"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", heard.toString());
		// Besides the single ERROR_LOADING broadcast, the manager must no longer report that it is
		// loading or expanding.
		assertFalse(Podcast31110_PlaylistManager.isLoadingOrExpanding(manager));
	}

	/** A cancel that comes before an expansion starts is reported once, and the status stays cancelled. */
	@Test
	public void aCancelBeforeAnExpansionIsReportedOnce()
	{
		Podcast31109_PlaylistManager manager = Robolectric.buildService(Podcast31109_PlaylistManager.class).create().get();
		List<String> heard = listen("31109");
		Podcast31109_PlaylistManager.setCurrentPlaylist(template());
		// The CANCEL goes through onStartCommand before the expansion runs in onHandleIntent, so
		// the expansion starts out already cancelled.
		manager.onStartCommand(new Intent("net.rendavo.SaidAlKamali.Podcast31109.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(expand("31109"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast31109_PlaylistManager.readStatus(manager));
	}

	/**
	 * Checks what the template, the 31111 arrays and FEED combine into: the id copied to
	 * activityName, the template's folder and class, and the three enclosure items in feed order.
	 */
	private static void assertEpisodes(Playlist p)
	{
		assertEquals("net.rendavo.SaidAlKamali.Podcast31111", p.id);
		assertEquals(p.id, p.activityName);
		assertEquals("Podcast31111/podcast_playlist_4", p.folder);
		assertEquals("net.rendavo.SaidAlKamali.Podcast31111_Episode", p.activityClassName);
		assertEquals(3, p.size());
		AudioItem one = p.getItem(0);
		assertEquals("http://example.com/1.mp3 One <b>first</b> Mon, 01 Jan 2024 10:00:00 GMT 3723 Ann REMOTE",
			one.uri + " " + one.title + " " + one.description + " " + one.date + " " + one.duration + " " + one.author + " " + one.trackType);
		assertEquals(245, p.getItem(1).duration);
		assertEquals("bob@example.com (Bob)", p.getItem(1).author);
		assertEquals(59, p.getItem(2).duration);
		assertNull(p.getItem(2).author);
	}

	/** Array entries of other types become items at once; a feed that fails or a cancel gives nothing. */
	@Test
	public void expanderTypesFailureAndCancel()
	{
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(Playlist.isExpandable(context, R.array.Podcast31107_track_types, R.array.Podcast31107_track_files));
		// Entries typed asset or live become items at once, with no network request.
		Playlist p = new Playlist.PlaylistExpander("id", "t").addTracks(new String[] {"a.mp3", "http://h/live"},
			new String[] {"A", "L"}, new String[] {"", ""}, new String[] {"asset", "live"}).build();
		assertTrue(p.getItem(0).isAsset());
		assertTrue(p.getItem(1).isLive());
		// This url does not end in .rss, so the server answers 404 and build returns null for the
		// whole playlist.
		String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
		assertNull(new Playlist.PlaylistExpander("id", "t").addTracks(new String[] {missing}, new String[] {"F"},
			new String[] {""}, new String[] {"feed"}).build());
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "t");
		// Cancelling before addTracks makes build return an empty playlist rather than null, and
		// even the asset entry is dropped.
		cancelled.cancel();
		assertEquals(0, cancelled.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""},
			new String[] {"asset"}).build().size());
		assertTrue(cancelled.isCancelled());
	}

	@Test
	public void playlistRules()
	{
		Playlist p = new Playlist.PlaylistExpander("id", "t").addTracks(new String[] {"a", "b"}, new String[] {"A", "B"},
			new String[] {"", ""}, new String[] {"file", "remote"}).build();
		// At the last index with the repeat mode the builder leaves, a MANUAL next returns false.
		p.setCurrentIndex(1);
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK set, a track end keeps index 1 and returns true, but a MANUAL next still
		// returns false.
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS set, next wraps from 1 to 0 and previous wraps from 0 back to 1.
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		assertFalse(p.previous());

		// indexOf matches on the uri alone: an item with uri "b" but another title is still found
		// at 1.
		assertEquals(1, p.indexOf(new AudioItem("b", "x", null, null, 0, null, null, null, Playlist.TrackType.FILE)));
		assertEquals(-1, p.indexOf("c"));
		assertEquals(-1, p.indexOf((AudioItem) null));
		assertFalse(p.getItem(0).isSameAs(AudioItem.empty()));
		// Two playlists count as the same when their ids match, whatever their titles, and never
		// when the other one is null.
		assertTrue(p.isSameAs(new Playlist.PlaylistExpander("id", "other").build()));
		assertFalse(p.isSameAs(new Playlist.PlaylistExpander("id2", "t").build()));
		assertFalse(p.isSameAs(null));
	}
}
