/*
 * Runnable that removes dialog 3, stops the refresh spin and opens dialog 2 showing only the
 * item's title and description, with artist, album, year and shoutcast left blank.
 */
package com.dev.app.amal.mahire;

final class Audio472241$18
	implements Runnable {

	final Audio472241 audio;
	final AudioItem item;

	Audio472241$18(final Audio472241 Audio, final AudioItem item) {
		this.audio = Audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio472241.stopRefreshSpin(audio);
		Audio472241.refreshInfoView(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio472241.updateInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
