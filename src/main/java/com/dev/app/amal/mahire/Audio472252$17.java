/*
 * Fills the track-info fields on the captured Audio472252 from the item and from trackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package com.dev.app.amal.mahire;

final class Audio472252$17 implements DetailsCallback {
	final Audio472252 audio;
	final AudioItem val$item;

	Audio472252$17(Audio472252 audio, AudioItem val$item) {
		this.audio = audio;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio472252.access$5300(this.audio);
		this.audio.trackInfoTitle = this.val$item.title;
		if(trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.val$item.description;
		Audio472252.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		Audio472252.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
