/*
 * Receives UrlResolveTask results for one AudioItem: metadata goes with that item to the outer
 * activity's showTrackInfo, and two error codes record the failing URL.
 */
package net.rendavo.SaidAlKamali;

final class Podcast31111_StreamStatusCallback implements UrlResolveTask.DownloadCallback {

    final Podcast31111 outer;

    final AudioItem item;

    Podcast31111_StreamStatusCallback(Podcast31111 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String url, int bufferSize) {
        // Only buffer sizes -3 and -1 store the URL in lastBadHtml; any other value is ignored.
        if (bufferSize == -3 || bufferSize == -1) {
            outer.lastBadHtml = url;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata res) {
        outer.showTrackInfo(item, res);
    }


}
