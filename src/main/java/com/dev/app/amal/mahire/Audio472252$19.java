/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.dev.app.amal.mahire;

import android.widget.Toast;

final class Audio472252$19 implements Runnable {
	final Audio472252 audio;

	Audio472252$19(Audio472252 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
