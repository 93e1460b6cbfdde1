/*
 * onTrackInfo writes the track-info fields of this$0 from val$item and the received tags, then has
 * this$0 update its text and prepare before removing dialog 3 and showing dialog 2 frame the work.
 */
package com.dev.app.amal.mahire;

/**
 * This callback fills in the track info fields for val$item from the fetched details and shows the
 * info dialog.
 */
final class InfoFetchTaskCallback implements DetailsCallback {
  final Audio472247 this$0;

  final AudioItem val$item;

  InfoFetchTaskCallback(Audio472247 audio472247, AudioItem audioitem) {
    this.this$0 = audio472247;
		this.val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    this.this$0.removeDialog(3);
    // resetTrackInfo runs before any assignment, so it cannot undo the fields set below.
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    // When the details are null, artist, album and year are cleared to empty strings, so values
    // from an earlier track never remain.
    if (trackinfo != null) {
      this.this$0.trackInfoArtist = trackinfo.artist;
      this.this$0.trackInfoAlbum = trackinfo.album;
      this.this$0.trackInfoYear = trackinfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Emptied on every call, whether tags arrived or not.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // Called only after every field above is assigned, so it sees this item's values and not the
    // previous track's.
    this.this$0.updateTrackInfoText();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfo();
    this.this$0.showDialog(2);
	}
}
