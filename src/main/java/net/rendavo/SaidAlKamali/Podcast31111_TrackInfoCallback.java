/*
 * Fills the outer activity's track-info fields from an AudioItem and a finished track lookup, then
 * opens dialog 2 to show them.
 */
package net.rendavo.SaidAlKamali;

final class Podcast31111_TrackInfoCallback implements TrackInfoCallback {

    final Podcast31111 outer;

    final AudioItem item;
  
    Podcast31111_TrackInfoCallback(Podcast31111 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and clears the references to the finished lookup and task before the
        // fields are set.
        outer.removeDialog(3);
        outer.gettingTrackInfo = null;
        outer.loaderTask = null;
        outer.trackInfoTitle = item.title;
        // Title and description always come from the AudioItem; artist, album and year come from
        // the lookup and fall back to empty strings when it returned null, so values from an
        // earlier track are always overwritten.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scrolling starts from the top each time the dialog is shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
