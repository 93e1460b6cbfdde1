/*
 * Callback for a track-info lookup on one audio item. It closes dialog 3, fills the activity's
 * track-info fields from the item and the returned TrackInfo, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.dev.app.amal.mahire;

final class Audio472224$17
  implements TrackInfoCallback
{
  final Audio472224 activity;
  final AudioItem item;

  Audio472224$17(Audio472224 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio472224.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still leads to dialog 2, with artist, album and year overwritten by empty
    // strings so values from an earlier item do not remain.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio472224.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio472224.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
