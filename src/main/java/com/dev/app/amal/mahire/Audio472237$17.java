/*
 * Receives fetched track details for an item, copies them into the activity's track-info fields,
 * and replaces dialog 3 with dialog 2.
 */
package com.dev.app.amal.mahire;

final class Audio472237$17 implements DetailsCallback {
	
	final Audio472237 activity;
	final AudioItem item;
	
	Audio472237$17(Audio472237 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfoFetched(final TrackInfo trackInfo) {
    	
        activity.removeDialog(3);
		Audio472237.access$5300(activity);

        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
        	activity.trackInfoArtist = trackInfo.artist;
        	activity.trackInfoAlbum = trackInfo.album; 
        	activity.trackInfoYear = trackInfo.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = ""; 
        	activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio472237.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio472237.access$5500(activity);
        activity.showDialog(2);
		
    }
	
}
