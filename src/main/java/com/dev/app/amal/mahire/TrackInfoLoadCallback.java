/*
 * Fills the outer object's track-info fields from loaded details for one item, then closes dialog
 * 3 and opens dialog 2. It works like TrackInfoFallbackTask but also copies artist, album and
 * year.
 */
package com.dev.app.amal.mahire;

final class TrackInfoLoadCallback implements DetailsCallback
{
	TrackInfoLoadCallback(Audio472253 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.removeTrackInfoCallback();
		outer.trackInfoTitle = item.title;
		// With null info, artist, album and year are blank, yet the dialog still opens with the
		// title and description.
		if (info == null)
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		else
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.requestViewUpdate();
		outer.showingTrackInfo = true;
		outer.clearUrlFinderCallback();
		outer.showDialog(2);
	}

	private final Audio472253 outer;
	private final AudioItem item;
}
