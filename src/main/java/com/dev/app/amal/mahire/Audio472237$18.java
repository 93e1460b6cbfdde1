/*
 * Fallback that replaces dialog 3 with dialog 2 and shows only the item's own title and
 * description, leaving every fetched field blank.
 */
package com.dev.app.amal.mahire;

final class Audio472237$18 implements Runnable {
	
	final Audio472237 activity;
	final AudioItem item;
	
	Audio472237$18(Audio472237 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		activity.removeDialog(3);
	    Audio472237.access$5300(activity);
	    Audio472237.access$5500(activity);
	    // show the item's own title and description without fetched details
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = ""; 
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    Audio472237.access$5100(activity);
	    // The flag is set before showDialog(2), in the same order as the path that shows fetched
	    // details.
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
		
	}
	
}
