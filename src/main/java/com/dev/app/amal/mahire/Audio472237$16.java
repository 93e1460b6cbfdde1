package com.dev.app.amal.mahire;

/**
 * Bound to one activity and one item, both fixed at creation.
 */
final class Audio472237$16 implements MetadataFetchTask.DialogListener {
	
	final Audio472237 activity;
	final AudioItem item;
	
	Audio472237$16(Audio472237 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	// hands the fetched metadata on to the activity
	@Override
	public final void onMetadataFetched(final ShoutcastInfo shoutcastInfo) {
		Audio472237.access$3300(activity, item, shoutcastInfo);
	}
	
	// keeps the response text for error codes -3 and -1
	@Override
    public final void onFetchFailed(final String badHtml, int responseCode) {
    	// Other codes leave lastBadHtml unchanged, so it may still hold an earlier response.
    	if (responseCode == -3 || 
    	    responseCode == -1) {
    		activity.lastBadHtml = badHtml;
    	}
    }
    
}
