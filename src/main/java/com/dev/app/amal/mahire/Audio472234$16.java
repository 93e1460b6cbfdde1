/*
 * Receives the result of a Shoutcast info request for one AudioItem: loaded info goes to
 * Audio472234.showTrackInfo, and on some failures the returned text is kept in lastHtml.
 */
package com.dev.app.amal.mahire;

final class Audio472234$16 implements ShoutcastInfoLoader.DialogListener {

	final AudioItem item;
	final Audio472234 audio;
	
	Audio472234$16(Audio472234 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onLoadFailed(String html, int responseCode) {
		// Only response codes -3 and -1 keep the returned text
		switch (responseCode) {
		case -3:
		case -1:
			audio.lastHtml = html;
			break;
		}
	}
	
};
