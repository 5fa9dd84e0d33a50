package net.rendavo.SaidAlKamali;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads may go ahead: isAvailable() while external storage, where the download cache
 * lives, is mounted; allowAutoDownload() while a network is up. AudioCacheService.onCreate hands
 * it the application context.
 */
public class ConnectionPolicy
{
	static Context context;

	public static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean allowAutoDownload()
	{
		NetworkInfo network = context == null ? null
			: ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
