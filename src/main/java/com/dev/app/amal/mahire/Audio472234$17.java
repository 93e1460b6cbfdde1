/*
 * Once track details arrive, closes dialog 3, fills the activity's track fields from the item and
 * the optional TrackInfo, refreshes the views and opens dialog 2.
 */
package com.dev.app.amal.mahire;

final class Audio472234$17 implements DetailsCallback {

	final Audio472234 audio;
	final AudioItem item;
	
	Audio472234$17(Audio472234 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDetailsLoaded(TrackInfo trackInfo) {							
		audio.removeDialog(3);
		audio.stopTitleBlink();
		audio.trackTitle = item.title;
		// A null TrackInfo blanks artist, album and year instead of keeping the previous values.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.startRefreshAnimation();
		audio.showDialog(2);
	}
	
};
