/*
 * Runs the given task on the main looper every INTERVAL_MILLIS. start() clears any pending tick
 * and posts a new one, each tick runs the task and then posts itself again, and stop() removes the
 * pending tick.
 */
package com.elmezo.Baqarasudaysibedon;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread, every half second, between start() and stop():
 * the screens blink the time of a paused track with it.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task means the half second counts from the end of one run to the
            // start of the next.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a second start restarts them rather than doubling them. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
