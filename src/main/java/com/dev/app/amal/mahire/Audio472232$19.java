/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dev.app.amal.mahire;

import android.widget.Toast;

final class TrackInfoUnavailableToast implements Runnable {
    final Audio472232 owner;
    TrackInfoUnavailableToast(Audio472232 m) {
        owner = m;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
