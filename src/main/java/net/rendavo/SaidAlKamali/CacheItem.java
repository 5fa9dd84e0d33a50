package net.rendavo.SaidAlKamali;

import android.content.Context;

/**
 * The download cache's entry for one episode: its status, the name of its downloaded file, whether
 * that file is there, and the saved playback position.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(0),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(0),
		STREAMING(R.string.status_streaming);

		private final int label;

		CacheStatus(int label)
		{
			this.label = label;
		}

		/** The word shown for this status; blank for the states that show none. */
		public String getLabel(Context context)
		{
			return label != 0 ? context.getString(label) : "";
		}
	}

	public CacheStatus status = CacheStatus.NONE;
	/** The downloaded file's name in the cache directory, or "" when there is none. */
	public String path = "";
	public boolean available;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
