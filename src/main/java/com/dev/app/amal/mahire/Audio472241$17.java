/*
 * Callback that takes the loaded track details for the captured item, fills the audio instance's
 * info fields and refreshes the view, then shows dialog 2 after removing dialog 3 and stopping the
 * refresh spin.
 */
package com.dev.app.amal.mahire;

final class Audio472241$17
	implements DetailsCallback {

	final Audio472241 audio;
	final AudioItem item;

	Audio472241$17(final Audio472241 Audio, final AudioItem item) {
		this.audio = Audio;
		this.item = item;
	}

	// Implement DetailsCallback methods
	@Override
	public final void onDetailsLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio472241.stopRefreshSpin(audio);
		audio.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so the dialog still opens with the
		// item's title and description; the shoutcast field is always blank here.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio472241.updateInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio472241.refreshInfoView(audio);
		audio.showDialog(2);
	}
}
