/*
 * Runnable that closes dialog 3 of the outer activity and shows a long toast saying track info
 * could not be obtained.
 */
package net.rendavo.SaidAlKamali;

import android.widget.Toast;

final class Podcast31111_ShowTrackInfoError implements Runnable {

    final Podcast31111 outer;
  
    Podcast31111_ShowTrackInfoError(Podcast31111 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
    }

}
