package net.rendavo.SaidAlKamali;

/**
 * What the list rows read of the download cache: the status and saved position of an episode.
 */
public interface AudioCache
{
	int getProgress(String key);

	CacheItem.CacheStatus getStatus(String key);
}
