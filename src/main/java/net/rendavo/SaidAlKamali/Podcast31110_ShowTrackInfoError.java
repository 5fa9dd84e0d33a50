/*
 * Removes dialog 3 from the given Podcast31110 and shows a long toast with the
 * unable_to_get_track_info string, as a Runnable.
 */
package net.rendavo.SaidAlKamali;

import android.widget.Toast;

final class Podcast31110_ShowTrackInfoError
	implements Runnable {
	final Podcast31110 podcast;

	Podcast31110_ShowTrackInfoError(final Podcast31110 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
