/*
 * Runnable that fills the owning Audio472247's track-info fields from one AudioItem, using only
 * its title and description and blanking the artist, album, year and shoutcast fields, then
 * replaces dialog 3 with dialog 2.
 */
package com.dev.app.amal.mahire;

final class Audio472247$18 implements Runnable {
  final Audio472247 this$0;

  final AudioItem val$item;

  Audio472247$18(Audio472247 audio472247, AudioItem audioitem) {
    this.this$0 = audio472247;
		this.val$item = audioitem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.prepareTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // The text is refreshed only after every field is set, and showingTrackInfo is set before the
    // dialog is shown.
    this.this$0.updateTrackInfoText();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
	}
}
