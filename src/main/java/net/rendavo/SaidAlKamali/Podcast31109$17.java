package net.rendavo.SaidAlKamali;

final class Podcast31109$17 implements Runnable {
	final Podcast31109 podcast;
	final AudioItem item;
	Podcast31109$17(Podcast31109 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		// Same steps as the TrackInfoCallback path with no track info, except that access$5000
		// runs before the fields are set.
		this.podcast.removeDialog(3);
		Podcast31109.access$4800(podcast);
		Podcast31109.access$5000(podcast);
		this.podcast.trackInfoTitle = item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast31109.access$4500(podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
