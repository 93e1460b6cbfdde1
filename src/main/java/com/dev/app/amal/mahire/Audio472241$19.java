/*
 * Runnable that removes dialog 3 on the audio instance and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dev.app.amal.mahire;

import android.widget.Toast;

final class Audio472241$19
	implements Runnable {

	final Audio472241 audio;

	Audio472241$19(final Audio472241 Audio) {
		this.audio = Audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
