/*
 * Runnable for one audio item that closes dialog 3 and opens dialog 2 with only the item's title
 * and description, clearing artist, album, year and shoutcast.
 */
package com.dev.app.amal.mahire;

final class Audio472227$18
  implements Runnable
{
  final Audio472227 activity;
  final AudioItem item;

  Audio472227$18(Audio472227 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio472227.access$5300(this.activity);
    Audio472227.access$5500(this.activity);
    // No lookup result is used, so the item alone supplies the shown values.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio472227.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
