/*
 * Replaces dialog 3 with dialog 2 for one audio item when no track info is at hand, writing the
 * item's title and description into its Podcast31111 and blanking the other info fields.
 */
package net.rendavo.SaidAlKamali;

final class Podcast31111_ShowItemInfo implements Runnable {

    final Podcast31111 outer;

    final AudioItem item;
  
    Podcast31111_ShowItemInfo(Podcast31111 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the track info callback without any info.
        outer.removeDialog(3);
        outer.gettingTrackInfo = null;
        outer.loaderTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Resets the scroll so the text opens at its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
