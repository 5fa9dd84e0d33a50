/*
 * Checks two loader tasks against scripted sources. UrlResolveTask reads a stream server's status
 * page from a local HTTP server, and StreamInfoTask reads tags through Robolectric's shadow
 * metadata retriever. Both report through callbacks that append to a shared results list in call
 * order. Each test runs a task, idles the main looper and then inspects that list.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Holds "url code" error strings, StreamMetadata, TrackInfo objects or "failed", in the order
	 * the callbacks ran.
	 */
	private final List<Object> results = new ArrayList<>();
	private final UrlResolveTask.DownloadCallback callback = new UrlResolveTask.DownloadCallback() {
		@Override
		public void onError(String url, int code)
		{
			results.add(url + " " + code);
		}

		@Override
		public void onMetadata(StreamMetadata metadata)
		{
			results.add(metadata);
		}
	};
	private HttpServer server;
	/**
	 * The path plus User-Agent of the last request, so a test can check what the task asked for.
	 */
	private String requested;

	/**
	 * Answers every path with the given page and returns a URL ending in "/stream;", which the
	 * task is expected to turn into a request for /7.html.
	 */
	private String serve(final String page) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
	}

	@After
	public void stop()
	{
		if (server != null)
			server.stop(0);
	}

	/**
	 * Waits up to ten seconds for the background work, then idles the main looper so the callbacks
	 * posted there run before the assertions.
	 */
	private void run(LoaderTask<String, ?> task, String url) throws Exception
	{
		task.execute(url).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatusPageOfALiveStream() throws Exception
	{
		// Six numbers come first, and the rest, "Band - Song, Part 2", is kept whole despite its
		// own comma.
		run(new UrlResolveTask(callback), serve("<html><body>5,1,12,100,4,128,Band - Song, Part 2</body></html>"));
		assertEquals("/7.html Mozilla/5.0", requested);
		assertEquals(1, results.size());
		StreamMetadata metadata = (StreamMetadata) results.get(0);
		assertEquals("5 1 12 100 4 128 Band - Song, Part 2", metadata.currentListeners + " " + metadata.online + " "
			+ metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " "
			+ metadata.bitrate + " " + metadata.getNowPlaying());
	}

	@Test
	public void reportsAPageThatCannotBeReadOrHad() throws Exception
	{
		// A page without the numbers should give code -3 followed by the shared empty metadata
		// instance.
		String url = serve("<html><body>Not found</body></html>");
		run(new UrlResolveTask(callback), url);
		assertEquals(url + " -3", results.get(0));
		assertSame(StreamMetadata.empty(), results.get(1));

		// With the server stopped the connection fails, giving code -1 and again the empty
		// metadata.
		server.stop(0);
		results.clear();
		run(new UrlResolveTask(callback), url);
		assertEquals(url + " -1", results.get(0));
		assertSame(StreamMetadata.empty(), results.get(1));
	}

	@Test
	public void readsTagsOrRunsTheFailure() throws Exception
	{
		// Nothing listens on port 1; the shadow retriever answers by data source, so no request is
		// made.
		String url = "http://127.0.0.1:1/episode.mp3";
		DataSource source = DataSource.toDataSource(url, new java.util.HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		Runnable failure = () -> results.add("failed");
		run(new StreamInfoTask(info -> results.add(info), failure), url);
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Band 2020", info.artist + " " + info.year);
		// No album was added for this source, so the field stays null.
		assertNull(info.album);

		String bad = "http://127.0.0.1:1/bad.mp3";
		// The exception registered for this source should make the task run the failure callback,
		// whose entry lands at index 1 after the earlier TrackInfo.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new java.util.HashMap<String, String>()),
			new IllegalArgumentException());
		run(new StreamInfoTask(results::add, failure), bad);
		assertEquals("failed", results.get(1));
	}
}
