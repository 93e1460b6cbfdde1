/*
 * Passes each fetch result for the captured item to Audio472252.access$3300, and stores the
 * response text in lastHtml only for codes -3 and -1; all other codes are ignored.
 */
package com.dev.app.amal.mahire;

final class Audio472252$16 implements MetadataFetchTask.ResultListener {
	final Audio472252 audio;
	final AudioItem val$item;

	Audio472252$16(Audio472252 audio, AudioItem val$item) {
		this.audio = audio;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(AudioItemResult result) {
		Audio472252.access$3300(this.audio, this.val$item, result);
	}

	@Override
	public final void onResponse(String html, int code) {
		switch(code) {
			case -3:
			case -1:
				this.audio.lastHtml = html;
			default:
		}
	}
}
