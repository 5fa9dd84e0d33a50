package net.rendavo.SaidAlKamali;

final class Podcast31111$17 implements Runnable {

    final Podcast31111 outer;

    final AudioItem item;
  
    Podcast31111$17(Podcast31111 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the track info callback without any info, except that access$5000 runs
        // before the fields are filled.
        outer.removeDialog(3);
        Podcast31111.access$4800(outer);
        Podcast31111.access$5000(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast31111.access$4500(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
