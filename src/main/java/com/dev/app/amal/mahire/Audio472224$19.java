/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.dev.app.amal.mahire;

import android.widget.Toast;

final class Audio472224$19
  implements Runnable
{
  final Audio472224 activity;

  Audio472224$19(Audio472224 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
