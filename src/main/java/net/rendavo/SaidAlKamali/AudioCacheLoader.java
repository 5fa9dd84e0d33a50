package net.rendavo.SaidAlKamali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService and then
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE included).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
		String result = "LOADED";
		try
		{
			// registered before LOADED goes out, as the service takes the map from the registry
			AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent("net.rendavo.SaidAlKamali.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
