/*
 * Runnable that closes dialog 3 on the owning Audio472247 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dev.app.amal.mahire;

import android.widget.Toast;

final class Audio472247$19 implements Runnable {
  final Audio472247 this$0;

  Audio472247$19(Audio472247 audio472247) {
    this.this$0 = audio472247;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
