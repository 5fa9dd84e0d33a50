package net.rendavo.SaidAlKamali;

final class Podcast31110_TrackInfoCallback
	implements TrackInfoCallback {
	final Podcast31110 podcast;
	final AudioItem audioItem;

	Podcast31110_TrackInfoCallback(final Podcast31110 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	/**
	 * With null track info, artist, album and year become empty. Title and description always come
	 * from the audio item. The fields are filled before the scroll position is reset, and dialog 3
	 * is removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		this.podcast.infoLoadTask = null;
		this.podcast.gettingInfoItem = null;
		this.podcast.trackInfoTitle = this.audioItem.title;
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
		this.podcast.trackInfoDescription = this.audioItem.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
