/*
 * Passes URL-resolution results for one AudioItem back to its Podcast31109. Metadata is shown as
 * track info, and error codes -3 or -1 store the url in lastBadHtml.
 */
package net.rendavo.SaidAlKamali;

final class Podcast31109_StreamStatusCallback implements UrlResolveTask.DownloadCallback {
	final Podcast31109 podcast;
	final AudioItem item;
	Podcast31109_StreamStatusCallback(Podcast31109 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.podcast.lastBadHtml = url;
		}
	}
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.podcast.showTrackInfo(this.item, metadata);
	}
}
