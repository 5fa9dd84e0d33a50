package net.rendavo.SaidAlKamali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * A foreground service that, on SET_DOWNLOADED, records a finished download in a cache file that
 * is not the current one (AUDIO_CACHE_FILENAME: its registered map, or else the file itself), and
 * answers SAVED with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.KEY");
		Intent reply = new Intent("net.rendavo.SaidAlKamali.AudioCacheUpdater.broadcast.SAVED")
			.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		try
		{
			AudioCacheMap map = AudioCacheService.findCache(fileName);
			if (map == null)
				map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName)
					: new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.setFileName(key, new File(intent.getStringExtra("net.rendavo.SaidAlKamali.extra.PATH")).getName());
			map.setAvailable(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.write(this, fileName);
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			reply = new Intent("net.rendavo.SaidAlKamali.AudioCacheUpdater.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("net.rendavo.SaidAlKamali.extra.KEY", key);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
