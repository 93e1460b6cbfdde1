/*
 * Closes dialog 3 on the outer Audio472253 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.dev.app.amal.mahire;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{	
	TrackInfoErrorTask(Audio472253 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();	
	}
	
	private final Audio472253 outer;
}
