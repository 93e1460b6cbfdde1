/*
 * Track-info callback for one AudioItem that closes dialog 3 and fills Audio472230's track-info
 * fields from the loaded info and the item. It then marks the info as showing and opens dialog 2.
 */
package com.dev.app.amal.mahire;

final class Audio472230$17
implements TrackInfoCallback
{

	final Audio472230 this$0;
	final AudioItem val$a;

	public void onInfoLoaded(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audio472230.access$5300(this$0);
		this$0.trackInfoTitle = val$a.title;
		// A null trackInfo gives empty artist, album and year rather than nulls, while title and
		// description still come from the item.
		if(trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio472230.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio472230.access$5500(this$0);
		this$0.showDialog(2);
	}

	Audio472230$17(Audio472230 audio472230, AudioItem audioitem)
	{
		this$0 = audio472230;
		val$a = audioitem;
	}
}
