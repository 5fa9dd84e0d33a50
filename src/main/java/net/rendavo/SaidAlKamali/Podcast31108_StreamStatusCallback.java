/*
 * Forwards download callbacks for one AudioItem to its Podcast31108: metadata goes to
 * showTrackInfo, and an error of type -3 or -1 stores its URL in lastBadHtml, while other error
 * types are ignored.
 */
package net.rendavo.SaidAlKamali;

final class Podcast31108_StreamStatusCallback implements UrlResolveTask.DownloadCallback {
	final Podcast31108 podcast;
	final AudioItem item;

	Podcast31108_StreamStatusCallback(Podcast31108 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(String urlNoMp3, int urlType) {
		if(urlType == -3 ||
		   urlType == -1)
			podcast.lastBadHtml = urlNoMp3;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.podcast.showTrackInfo(this.item, metadata);
	}
}
