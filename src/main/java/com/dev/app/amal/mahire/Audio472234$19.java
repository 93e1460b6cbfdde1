/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.dev.app.amal.mahire;

import android.widget.Toast;

final class Audio472234$19 implements Runnable {

	final Audio472234 audio;
	
	Audio472234$19(Audio472234 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
};
