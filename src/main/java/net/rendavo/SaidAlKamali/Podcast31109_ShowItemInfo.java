/*
 * Runnable that closes dialog 3 and fills the podcast's shared track-info fields from the
 * AudioItem's own title and description, then opens dialog 2 with scrolling reset to the top.
 */
package net.rendavo.SaidAlKamali;

final class Podcast31109_ShowItemInfo implements Runnable {
	final Podcast31109 podcast;
	final AudioItem item;
	Podcast31109_ShowItemInfo(Podcast31109 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		// Same steps as the TrackInfoCallback path with no track info.
		this.podcast.removeDialog(3);
		this.podcast.infoLoadTask = null;
		this.podcast.gettingInfoItem = null;
		this.podcast.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so that no values from an earlier item
		// stay on screen.
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
