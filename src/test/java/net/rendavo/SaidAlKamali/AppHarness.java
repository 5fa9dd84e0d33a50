package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app's services under Robolectric as the system would: the bound services answer
 * bindService, and every service the app starts (directly, in the foreground or through a
 * PendingIntent) is created and handed its intent. It also serves the sample feed, its episodes
 * and a stream status page. On a port other than the feeds' 8931 it is the HTTP proxy for
 * localhost:8931, so the podcast arrays reach it.
 */
final class AppHarness implements AutoCloseable
{
	static final String STATUS_PAGE = "<html><body>7,1,12,100,5,128,Live song</body></html>";

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final HttpServer server;
	private int startId;

	AppHarness(int port) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (path.endsWith(".rss"))
				body = read("sample_feed.rss");
			else if (path.endsWith("7.html"))
				body = STATUS_PAGE.getBytes("UTF-8");
			else
				body = new byte[64 * 1024];
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		if (port != 8931)
		{
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			System.setProperty("http.nonProxyHosts", "");
		}
		forgetStatics();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		bind(AudioCacheService.class, "net.rendavo.SaidAlKamali.AudioCache.action.START");
		bind(AudioService.class, "net.rendavo.SaidAlKamali.audio.action.START");
	}

	/**
	 * The broadcast manager (with the receivers of this test's screens) and the cache registry are
	 * static: start without an earlier test's, and leave none to a later test.
	 */
	private static void forgetStatics() throws Exception
	{
		java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	private static byte[] read(String resource) throws java.io.IOException
	{
		try (InputStream in = AppHarness.class.getClassLoader().getResourceAsStream(resource))
		{
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}

	/**
	 * bindService answers the start intent of a bound service with it, and every other intent with
	 * the service bound last: the audio service, which the screens also bind with its PLAY intent.
	 */
	private void bind(Class<? extends Service> type, String startAction)
	{
		ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
		services.put(type.getName(), controller);
		ComponentName component = new ComponentName(app, type);
		android.os.IBinder binder = controller.get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(startAction, null, app, type), component,
			binder);
		shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		return (T) services.get(type.getName()).get();
	}

	/** Runs started services and main-thread work until done is true or millis have passed. */
	boolean pump(long millis, Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null)
				start(intent);
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return true;
			if (intent == null)
				Thread.sleep(20);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception
	{
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null)
		{
			controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			services.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/**
	 * Opens the list screen, reports the shared cache file loaded twice, so that two cache passes
	 * start, and stops the screen while each pass has ended or waits at its first row for the cache
	 * that this thread holds. A pass that went on over what onStop clears fails here with its error.
	 */
	void stopDuringCachePasses(Class<? extends android.app.Activity> type) throws Exception
	{
		ActivityController<? extends android.app.Activity> screen = Robolectric.buildActivity(type).setup();
		RecyclerView rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
		assertTrue(pump(10000, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3));
		List<Future<?>> passes = new ArrayList<>();
		List<Thread> threads = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(pass -> {
			passes.add((Future<?>) pass);
			threads.add(new Thread(pass));
			threads.get(threads.size() - 1).start();
		});
		synchronized (AudioCacheService.findCache("audio_cache.dat"))
		{
			for (int i = 0; i < 2; i++)
				LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED")
					.addCategory(Intent.CATEGORY_DEFAULT).putExtra("net.rendavo.SaidAlKamali.extra.FILENAME", "audio_cache.dat"));
			assertTrue(pump(10000, () -> !threads.isEmpty() && threads.stream().allMatch(t -> t.getState() == Thread.State.TERMINATED
				|| t.getState() == Thread.State.BLOCKED && Arrays.toString(t.getStackTrace()).contains("isTracked"))));
			screen.stop();
		}
		for (Future<?> pass : passes)
			try
			{
				pass.get();
			}
			catch (CancellationException cancelled)
			{
			}
	}

	@Override
	public void close() throws Exception
	{
		forgetStatics();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}
}
