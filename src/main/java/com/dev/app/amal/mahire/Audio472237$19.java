/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dev.app.amal.mahire;

import android.widget.Toast;

final class Audio472237$19 implements Runnable {
	
	final Audio472237 activity;
	
	Audio472237$19(Audio472237 activity) {
		this.activity = activity;
	}
	
	@Override
    public final void run() {
    	
		activity.removeDialog(3);
		
    	Toast.makeText(activity, 
    			R.string.unable_to_get_track_info, 
        	    Toast.LENGTH_LONG).show();
        
    }
	
}
