/*
 * Drives AudioCacheService the way the screens do. A local HTTP server supplies the episodes, and
 * the intents that the service starts are caught and run by hand. The local error and
 * download-progress broadcasts are recorded for the assertions. Each test starts from a fresh
 * broadcast manager and an empty cache registry, then opens audio_cache.dat. It then downloads,
 * deletes, cancels, saves and reloads, or merges in a second cache file, pumping the main looper
 * until the expected status appears.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import net.rendavo.SaidAlKamali.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The download cache through AudioCacheService as the screens use it, with files served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action, broadcast and extra name that the tests build.
	 */
	private static final String X = "net.rendavo.SaidAlKamali.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private FileDownloader downloader;

	@Before
	public void setUp() throws Exception
	{
		// "/slow..." trickles a megabyte, "...html" is a web page, anything else is three bytes of audio
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool serves requests side by side, so one slow response does not hold up the
		// others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith("html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A slow response announces 1 << 20 bytes, which is 1024 writes of 1024 bytes, and any
			// other response announces 3 bytes; both match the writes below.
			exchange.sendResponseHeaders(200, slow ? 1 << 20 : 3);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int i = 0; i < (slow ? 1024 : 1); i++)
				{
					out.write(slow ? new byte[1024] : new byte[] {1, 2, 3});
					out.flush();
					// The 20 ms pause per kilobyte stretches a slow download to about 20 seconds,
					// which leaves time to cancel it after its first progress broadcast.
					if (slow)
						Thread.sleep(20);
				}
			}
			catch (Exception e)
			{
			}
		});
		server.start();
		// Reports external storage as mounted to the code under test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// the broadcast manager and the cache registry are static: start each test without the last one's
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		AudioCacheService.registerCache("audio_cache.dat", null);
		// This is the file name that the merge test writes its second cache under.
		AudioCacheService.registerCache("Podcast31108_cache.dat", null);
		// Only error and progress broadcasts are recorded; last() searches them newest first.
		IntentFilter filter = new IntentFilter(X + "AudioCache.broadcast.ERROR");
		filter.addAction(X + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// The service is created but never bound, so the tests call its methods or its
		// onStartCommand directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.openCache("audio_cache.dat");
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/** Runs the services the cache service started and the main looper until done holds. */
	private void pump(BooleanSupplier done) throws Exception
	{
		// Each round sleeps 10 ms, so 1000 rounds wait at least ten seconds before failing.
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Services started under Robolectric do not run on their own, so each started intent
			// is handed here to a matching instance; downloads, loads and saves progress only
			// while pump runs.
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				String name = intent.getComponent().getClassName();
				if (name.equals(FileDownloader.class.getName()))
				{
					// The one FileDownloader is created on first use and reused for every later
					// intent, so state it keeps between intents persists.
					if (downloader == null)
						downloader = Robolectric.buildService(FileDownloader.class).create().get();
					downloader.onStartCommand(intent, 0, i);
				}
				else if (name.equals(AudioCacheLoader.class.getName()))
					Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
				else if (name.equals(AudioCacheSaver.class.getName()))
					Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
				else
					fail(name);
			}
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/**
	 * Returns the newest recorded broadcast with this action, or null when none has arrived.
	 */
	private Intent last(String action)
	{
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (broadcasts.get(i).getAction().equals(X + action))
				return broadcasts.get(i);
		return null;
	}

	@Test
	public void downloadEndsDownloadedAndDeleteRemovesIt() throws Exception
	{
		String url = base + "episode.mp3";
		// Asks for the download through onStartCommand, as an intent from elsewhere in the app
		// would.
		service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", url), 0, 1);
		pump(() -> service.getStatus(url) == CacheStatus.DOWNLOADED);
		File file = new File(service.getFilePath(url));
		assertTrue(service.isSaved(url));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
		// The cache item's stored path maps to the same file as the episode address does.
		assertEquals(file.getPath(), service.getFilePath(service.getCacheItem(url).path));

		service.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", url), 0, 2);
		// The wait ends only when the file is gone and the status is back to READY.
		pump(() -> !file.exists() && service.getStatus(url) == CacheStatus.READY);
		assertFalse(service.isSaved(url));
	}

	@Test
	public void aRefusedOrCachedDownloadLeavesNoForegroundNotice() throws Exception
	{
		String url = base + "episode.mp3";
		// An empty address is refused with false.
		assertFalse(service.download("", false));
		assertTrue(service.download(url, false));
		pump(() -> service.getStatus(url) == CacheStatus.DOWNLOADED);
		// Asking again for an episode already downloaded still answers true, and neither case may
		// leave the service in the foreground.
		assertTrue(service.download(url, false));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void webPageEndsInErrorNamingTheEpisode() throws Exception
	{
		String url = base + "page.html";
		// The server sends this path as text/html, so the download must end in ERROR. The error
		// message names that type, and no file is left behind.
		assertTrue(service.download(url, false));
		pump(() -> service.getStatus(url) == CacheStatus.ERROR);
		Intent error = last("AudioCache.broadcast.ERROR");
		assertEquals(url, error.getStringExtra(X + "extra.FROM_URI"));
		assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(service.isSaved(url));
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void cancelStopsADownloadUnderWay() throws Exception
	{
		String url = base + "slow.mp3";
		service.download(url, false);
		// Cancelling only after a progress broadcast ensures that the transfer is under way.
		pump(() -> last("FileDownloader.broadcast.PROGRESS") != null);
		service.cancelDownload(url);
		pump(() -> service.getStatus(url) == CacheStatus.CANCELLED);
		File file = new File(service.getFilePath(url));
		// Neither the finished file nor its .part file may remain.
		assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
	}

	@Test
	public void savedCacheIsLoadedByANewService() throws Exception
	{
		String url = base + "episode.mp3";
		// The new service must read back this progress of 42000 and the PAUSED status.
		service.setProgressWithStatus(url, 42000, CacheStatus.PAUSED);
		service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
		// The save runs in AudioCacheSaver under pump, and the file's appearance ends the wait.
		pump(() -> app.getFileStreamPath("audio_cache.dat").exists());
		controller.destroy();
		// A condition that is always true runs a single round, which handles whatever the destroy
		// started.
		pump(() -> true);
		// Emptying the registry keeps the new service from finding the old in-memory map, so it
		// has to read the file.
		AudioCacheService.registerCache("audio_cache.dat", null);

		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.openCache("audio_cache.dat");
		// The load runs in AudioCacheLoader under pump, and a progress of 42000 shows that it has
		// finished.
		pump(() -> next.getProgress(url) == 42000);
		assertEquals(CacheStatus.PAUSED, next.getStatus(url));
	}

	@Test
	public void podcastCacheIsMergedInAndDeleted() throws Exception
	{
		String old = base + "old.mp3", current = base + "current.mp3";
		// A second map, written under the podcast file name, is the cache to be merged in.
		AudioCacheMap podcastCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		podcastCache.setProgress(old, 7000, CacheStatus.PAUSED);
		podcastCache.setStatus(current, CacheStatus.ERROR);
		podcastCache.write(app, "Podcast31108_cache.dat");
		// The service's own cache already holds current, as QUEUED.
		service.setStatus(current, CacheStatus.QUEUED);

		service.mergeCache("Podcast31108_cache.dat");
		// The merge deletes the podcast file when it is done.
		pump(() -> !app.getFileStreamPath("Podcast31108_cache.dat").exists());
		// The entry for old comes from the merged file. For current, the service's QUEUED wins
		// over the file's ERROR, so an entry the service already holds is kept.
		assertEquals(7000, service.getProgress(old));
		assertEquals(CacheStatus.QUEUED, service.getStatus(current));
	}
}
