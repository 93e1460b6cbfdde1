/*
 * A self-reposting Runnable on a main-looper Handler calls the given tick; start() and stop() both
 * remove its pending post, so at most one cycle is queued.
 */
package com.dev.app.amal.mahire;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
class BlinkController
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            // Reposting only after tick returns times each gap from the end of one tick to the
            // start of the next.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable tick)
    {
        this.tick = tick;
    }

    void start()
    {
        // A second start restarts the cycle instead of adding another one.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop()
    {
        handler.removeCallbacks(loop);
    }
}
