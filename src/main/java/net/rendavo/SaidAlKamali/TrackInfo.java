package net.rendavo.SaidAlKamali;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track that the track info dialog shows. A tag that the file does not hold is null.
 */
public class TrackInfo
{
	public final String artist;
	public final String album;
	public final String year;

	/** Reads the tags from the source set on retriever. */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
