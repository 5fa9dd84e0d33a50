package net.rendavo.SaidAlKamali;

import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's list of tracks with its current index, repeat and shuffle modes and player state.
 * The audio service and the screens share one instance.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	/** Why the playlist moves on: a user's request, or the end of a track. */
	public enum AdvanceReason
	{
		MANUAL,
		TRACK_ENDED
	}

	public enum PlaylistKind
	{
		MANUAL
	}

	/** The kinds of track, with the strings that the track type arrays use for them. */
	public enum TrackType
	{
		ASSET("asset"),
		FILE("file"),
		REMOTE("remote"),
		LIVE("live"),
		FEED("feed");

		public final String token;

		TrackType(String token)
		{
			this.token = token;
		}

		public boolean isLive()
		{
			return this == LIVE;
		}

		/** The type named by a track type string; an unknown string is a remote file. */
		public static TrackType fromToken(String token)
		{
			for (TrackType type : values())
			{
				if (type.token.equals(token))
					return type;
			}
			return REMOTE;
		}
	}

	public String id;
	public String title;
	/** The asset folder that asset uris are relative to. */
	public String folder;
	/** The class name of the episode screen that owns this playlist. */
	public String activityClassName;
	/** The class name of the list screen that owns this playlist. */
	public String activityName;
	public PlaylistKind kind = PlaylistKind.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile AudioService.PlayerState state = AudioService.PlayerState.Stopped;

	final List<AudioItem> items = new ArrayList<AudioItem>();
	private volatile int currentIndex = -1;

	public static void prepare()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an invalid index. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	/** The index of an equal item, else of the first item with the same uri, else -1. */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
				return i;
		}
		return item != null ? indexOf(item.uri) : -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * Moves the current index on. At the end of a track ONE_TRACK stays on it; ALL_TRACKS wraps
	 * around. Returns false when there is no next track.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		if (currentIndex + 1 < items.size())
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
		else
			return false;
		return true;
	}

	/** Moves the current index back; ALL_TRACKS wraps around. Returns false at the first track. */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = items.size() - 1;
		else
			return false;
		return true;
	}

	/** True for the very same object. */
	public boolean matches(Object other)
	{
		return this == other;
	}

	/**
	 * True when other holds the same playlist, though perhaps a newer copy of it: the same id. A
	 * reloaded or expanded list counts as the same as the service's older instance.
	 */
	public boolean isSameAs(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}
}
