/*
 * Runnable that closes dialog 3 and opens dialog 2, filled from the item alone: its title and
 * description, with artist, album, year and stream text cleared.
 */
package net.rendavo.SaidAlKamali;

final class Podcast31108_ShowItemInfo implements Runnable {
	final Podcast31108 podcast;
	final AudioItem item;

	Podcast31108_ShowItemInfo(Podcast31108 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	  public final void run() {
		this.podcast.removeDialog(3/*AUDIO_DIALOG_RETRIEVING_TRACK_INFO*/);
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// The scroll starts at the top, so an offset left from an earlier item is not applied to
		// this one.
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2/*AUDIO_DIALOG_TRACK_INFO*/);
	}
}
