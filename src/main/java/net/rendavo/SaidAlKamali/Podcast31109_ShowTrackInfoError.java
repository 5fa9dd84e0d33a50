/*
 * Runnable that closes dialog 3 and then shows the unable_to_get_track_info string as a long toast
 * over the podcast activity.
 */
package net.rendavo.SaidAlKamali;

import android.widget.Toast;

final class Podcast31109_ShowTrackInfoError implements Runnable {
	final Podcast31109 podcast;
	Podcast31109_ShowTrackInfoError(Podcast31109 podcast) {
		this.podcast = podcast;
	}
	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
