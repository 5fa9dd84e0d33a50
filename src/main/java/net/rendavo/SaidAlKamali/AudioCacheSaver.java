/*
 * Handles save requests one at a time on the IntentService worker thread. It looks up the
 * in-memory map by its FILENAME extra and stores it through AudioCacheMap.write, which writes a
 * temporary file and then renames it. The outcome goes back as a local broadcast whose action ends
 * in the result word.
 */
package net.rendavo.SaidAlKamali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * A foreground service that writes the map registered with AudioCacheService under FILENAME to
 * that file, and answers SAVED, CANCELLED (no such map) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Goes to the foreground as soon as it is created, so the write runs with a visible
		// notification on the "audio_cache" channel.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(fileName);
		// A null lookup keeps CANCELLED and skips the write.
		String result = "CANCELLED";
		if (map != null)
		{
			try
			{
				map.write(this, fileName);
				result = "SAVED";
			}
			catch (IOException | JSONException e)
			{
				result = "ERROR";
			}
		}
		// Only FILENAME is copied into the reply, not the whole request, so listeners match a
		// reply by its file name.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent("net.rendavo.SaidAlKamali.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("net.rendavo.SaidAlKamali.extra.FILENAME", fileName));
	}
}
