/*
 * Handles the arrival of track info for one AudioItem: it closes the retrieving dialog, clears the
 * pending task and item on Podcast31108, copies the title, description and any tag fields into its
 * track-info fields, then opens the track-info dialog.
 */
package net.rendavo.SaidAlKamali;

final class Podcast31108_TrackInfoCallback implements TrackInfoCallback {
	final Podcast31108 podcast;
	final AudioItem item;

	Podcast31108_TrackInfoCallback(Podcast31108 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3/*AUDIO_DIALOG_RETRIEVING_TRACK_INFO*/);
		this.podcast.trackInfoTask = null;
		this.podcast.trackInfoItem = null;
		this.podcast.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		}
		else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2/*AUDIO_DIALOG_TRACK_INFO*/);
	}
}
