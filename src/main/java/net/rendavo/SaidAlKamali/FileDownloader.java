/*
 * Each start either records a cancel time in cancelTimes or queues a download on the single worker
 * thread and counts it in requests. The worker checks cancelTimes before every buffer read and
 * sends its replies through LocalBroadcastManager. After each download the count is lowered on the
 * main thread, and the service stops itself once no request is left.
 */
package net.rendavo.SaidAlKamali;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a temporary file that is
 * renamed at the end. Each request is answered by DOWNLOADING, PROGRESS and then one of DOWNLOADED,
 * CANCELLED or ERROR, all carrying the request's extras. CANCEL stops the requests for its
 * FROM_URI made up to its TIMESTAMP, the running one as well as those still waiting.
 */
public class FileDownloader extends Service
{
	static final String ACTION_CANCEL = "net.rendavo.SaidAlKamali.FileDownloader.action.CANCEL";
	static final String BROADCAST = "net.rendavo.SaidAlKamali.FileDownloader.broadcast.";
	static final String EXTRA = "net.rendavo.SaidAlKamali.extra.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Written on the main thread and read by the worker mid-download, hence the concurrent map; a
	 * later CANCEL for the same uri overwrites the earlier time.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/**
	 * Changed only on the main thread, in onStartCommand and in the posted runnables, so it needs
	 * no lock.
	 */
	private int requests;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// A CANCEL without TIMESTAMP uses the current time, so it stops every request for that uri
		// made so far.
		if (ACTION_CANCEL.equals(intent.getAction()))
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
				intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		else
		{
			requests++;
			worker.execute(() -> {
				download(intent);
				handler.post(() -> {
					if (--requests == 0)
						stopSelf();
				});
			});
		}
		// Only true after a CANCEL with nothing queued, which stops the service at once.
		if (requests == 0)
			stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * A request is cancelled when its timestamp is not later than the cancel time: a cancel at
	 * 1000 stops requests stamped 900 or 1000 but not 1100.
	 */
	private boolean isCancelled(String from, long timestamp)
	{
		Long cancelTime = cancelTimes.get(from);
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void download(Intent request)
	{
		String from = request.getStringExtra(EXTRA + "FROM_URI");
		// A request without TIMESTAMP reads 0, so any CANCEL for its uri stops it.
		long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (isCancelled(from, timestamp))
		{
			send(reply("CANCELLED", request));
			return;
		}
		send(reply("DOWNLOADING", request));

		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// Data goes to a ".part" sibling, so the target name only appears once the whole body has
		// arrived.
		File temp = new File(target.getPath() + ".part");
		boolean cancelled = false;
		String error = null;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(from).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// "Audio/MPEG; charset=x" becomes "audio/mpeg" before the refused-types check.
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Any 2xx code passes, such as 206; 3xx, 4xx and 5xx become errors.
			if (code / 100 != 2)
				error = getString(R.string.download_error_http, code);
			else if (refused != null && refused.contains(type))
				error = getString(R.string.download_error_content_type, type);
			else
			{
				// -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
				long total = connection.getContentLength();
				long done = 0;
				long nextReport = 0;
				target.getParentFile().mkdirs();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
				{
					byte[] buffer = new byte[16384];
					int count;
					// The cancel check runs before each read, so a cancel takes effect within one
					// 16384-byte buffer and leaves cancelled true.
					while (!(cancelled = isCancelled(from, timestamp)) && (count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
						done += count;
						// the first read and then at most two a second
						if (SystemClock.uptimeMillis() >= nextReport)
						{
							// nextReport starts at 0, so the first buffer always reports.
							nextReport = SystemClock.uptimeMillis() + 500;
							send(reply("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
						}
					}
				}
				// The rename runs after try-with-resources has closed both streams.
				if (!cancelled && !temp.renameTo(target))
					error = getString(R.string.download_error_write, target.getPath());
			}
		}
		catch (IOException e)
		{
			error = e.toString();
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		// Removes a partial file after an error or cancel; after a successful rename there is
		// nothing left to delete.
		temp.delete();
		if (cancelled)
			send(reply("CANCELLED", request));
		else if (error != null)
			send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", error));
		else
			send(reply("DOWNLOADED", request));
	}

	private Intent reply(String broadcast, Intent request)
	{
		return new Intent(BROADCAST + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
