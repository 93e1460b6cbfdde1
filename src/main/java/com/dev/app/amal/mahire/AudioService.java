package com.dev.app.amal.mahire;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist (skeleton: filled by the AudioService work).
 */
public class AudioService extends Service
{
    // States the screens parse with valueOf() and store with name(): keep these exact names
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
