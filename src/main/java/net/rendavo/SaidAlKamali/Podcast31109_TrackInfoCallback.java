/*
 * Handles the arrival of track info for one AudioItem. It removes dialog 3, clears the
 * Podcast31109's pending info task and item, fills its trackInfo fields and then shows dialog 2.
 */
package net.rendavo.SaidAlKamali;

final class Podcast31109_TrackInfoCallback implements TrackInfoCallback {
	final Podcast31109 podcast;
	final AudioItem item;
	Podcast31109_TrackInfoCallback(Podcast31109 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		this.podcast.infoLoadTask = null;
		this.podcast.gettingInfoItem = null;
		// The title and description always come from the item, not from trackInfo.
		this.podcast.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
