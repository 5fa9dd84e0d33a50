/*
 * Replaces the loading dialog 3 with info dialog 2 for one audio item, on behalf of its
 * Podcast31110, and clears the pending lookup state that it shares with that podcast.
 */
package net.rendavo.SaidAlKamali;

final class Podcast31110_ShowItemInfo
	implements Runnable {
	final Podcast31110 podcast;
	final AudioItem audioItem;

	Podcast31110_ShowItemInfo(final Podcast31110 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	/**
	 * Shows dialog 2 with only the audio item's title and description.
	 */
	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.infoLoadTask = null;
		this.podcast.gettingInfoItem = null;
		this.podcast.trackInfoTitle = this.audioItem.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.audioItem.description;
		// Starts the description at the top rather than at an offset left over from an earlier
		// item.
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
