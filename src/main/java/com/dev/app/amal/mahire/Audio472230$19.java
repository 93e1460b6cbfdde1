/*
 * Runnable that closes dialog 3, then shows a long toast saying track info is unavailable.
 */
package com.dev.app.amal.mahire;

import android.widget.Toast;

final class Audio472230$19
implements Runnable
{

	final Audio472230 this$0;

	public void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio472230$19(Audio472230 audio472230)
	{
		this$0 = audio472230;
	}
}
