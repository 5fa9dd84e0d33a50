package net.rendavo.SaidAlKamali;

/**
 * Told of every status change in an AudioCacheMap.
 */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
