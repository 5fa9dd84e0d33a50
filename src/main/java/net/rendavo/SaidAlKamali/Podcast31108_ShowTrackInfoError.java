/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package net.rendavo.SaidAlKamali;

import android.widget.Toast;

final class Podcast31108_ShowTrackInfoError implements Runnable {
	final Podcast31108 podcast;

	Podcast31108_ShowTrackInfoError(Podcast31108 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3/*AUDIO_DIALOG_RETRIEVING_TRACK_INFO*/);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
