/*
 * Shows dialog 2 for an AudioItem with only its title and description, blanking the artist, album,
 * year and Shoutcast fields.
 */
package com.dev.app.amal.mahire;

final class Audio472234$18 implements Runnable {

	final AudioItem item;
	final Audio472234 audio;
	
	Audio472234$18(Audio472234 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTitleBlink();
		audio.startRefreshAnimation();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// Runs after the fields are set so the views show this item.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
};
