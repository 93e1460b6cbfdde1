/*
 * Shows track info built only from the item's own title and description. It closes dialog 3, drops
 * the pending track-info and URL-finder callbacks, blanks artist, album, year and Shoutcast, and
 * then opens dialog 2.
 */
package com.dev.app.amal.mahire;

final class TrackInfoFallbackTask implements Runnable
{
	TrackInfoFallbackTask(Audio472253 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.removeTrackInfoCallback();
		outer.clearUrlFinderCallback();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.requestViewUpdate();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	private final Audio472253 outer;
	private final AudioItem item;
}
