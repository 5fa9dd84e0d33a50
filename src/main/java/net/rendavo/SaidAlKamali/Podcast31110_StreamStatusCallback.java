/*
 * Forwards one audio item's UrlResolveTask results to the podcast: metadata goes with the item to
 * showTrackInfo, and some error codes record the failing URL.
 */
package net.rendavo.SaidAlKamali;

final class Podcast31110_StreamStatusCallback
	implements UrlResolveTask.DownloadCallback {
	final Podcast31110 podcast;
	final AudioItem audioItem;

	Podcast31110_StreamStatusCallback(final Podcast31110 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(final String url,
	                          final int statusCode) {
		// remember the failing URL for error codes -3 and -1
		if ((statusCode == -3) ||
				(statusCode == -1)) {
			// Any other status code leaves lastBadUrl as it was.
			this.podcast.lastBadUrl = url;
		}
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		this.podcast.showTrackInfo(this.audioItem,
				metadata);
	}
}
