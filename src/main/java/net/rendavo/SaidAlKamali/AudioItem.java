/*
 * An immutable description of one track, parcelable so it can travel in broadcast extras such as
 * CURRENT_ITEM. AudioService uses trackType to choose how to open uri: as an asset, a file, a
 * cached copy or a stream. isSameAs compares only uri and trackType, so two items with different
 * titles for the same URL count as the same track.
 */
package net.rendavo.SaidAlKamali;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: an episode, a bundled asset, a local file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The shared placeholder for "no track"; isSameAs checks identity against it, so no item ever
	 * matches it.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", null, null, 0, null, null, null, Playlist.TrackType.REMOTE);

	public final String uri;
	public final String title;
	public final String description;
	public final String date;
	public final int duration;
	public final String author;
	public final String artist;
	public final String album;
	public final Playlist.TrackType trackType;

	public AudioItem(String uri, String title, String description, String date, int duration, String author,
		String artist, String album, Playlist.TrackType trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.date = date;
		this.duration = duration;
		this.author = author;
		this.artist = artist;
		this.album = album;
		this.trackType = trackType;
	}

	/** A placeholder that no real item matches. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isLocal()
	{
		return trackType == Playlist.TrackType.FILE;
	}

	public boolean isAsset()
	{
		return trackType == Playlist.TrackType.ASSET;
	}

	public boolean isRemote()
	{
		return trackType == Playlist.TrackType.REMOTE;
	}

	public boolean isLive()
	{
		return trackType.isLive();
	}

	/** True when other is the same track as this one, compared by value; never for null or empty(). */
	public boolean isSameAs(AudioItem other)
	{
		// The identity checks against EMPTY apply on both sides, so even empty().isSameAs(empty())
		// is false.
		return other != null && this != EMPTY && other != EMPTY && uri.equals(other.uri)
			&& trackType == other.trackType;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		// Null-safe on a as well as b; a null on either side gives false.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The fields must be written in the same order that createFromParcel reads them back, or
		// they arrive shifted into the wrong fields.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(author);
		out.writeString(artist);
		out.writeString(album);
		// The enum travels as its name and is restored with valueOf, which throws on a name that
		// is not a TrackType constant.
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
				in.readString(), in.readString(), in.readString(), Playlist.TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
