/*
 * Shows dialog 2 with no track details: the title and description come from the item, and every
 * other track-info field is set to empty. Here access$5500 runs before the fields are set, whereas
 * Audio472252$17 calls it after them.
 */
package com.dev.app.amal.mahire;

final class Audio472252$18 implements Runnable {
	final Audio472252 audio;
	final AudioItem val$item;

	Audio472252$18(Audio472252 audio, AudioItem val$item) {
		this.audio = audio;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio472252.access$5300(this.audio);
		Audio472252.access$5500(this.audio);
		this.audio.trackInfoTitle = this.val$item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.val$item.description;
		Audio472252.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
