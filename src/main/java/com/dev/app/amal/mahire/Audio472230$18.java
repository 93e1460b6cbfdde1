/*
 * Runnable that opens dialog 2 for one AudioItem showing only its title and description, with
 * artist, album, year and shoutcast blanked.
 */
package com.dev.app.amal.mahire;

final class Audio472230$18
implements Runnable
{

	final Audio472230 this$0;
	final AudioItem val$a;

	public void run()
	{
		this$0.removeDialog(3);
		Audio472230.access$5300(this$0);
		// Unlike the $17 callback, this calls access$5500 before the fields are set rather than
		// after.
		Audio472230.access$5500(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio472230.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio472230$18(Audio472230 audio472230, AudioItem audioitem)
	{
		this$0 = audio472230;
		val$a = audioitem;
	}
}
