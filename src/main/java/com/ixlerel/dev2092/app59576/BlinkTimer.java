package com.ixlerel.dev2092.app59576;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between {@link #start()} and {@link #stop()}.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposts itself after each run until stop() removes it. A task that throws ends
                // the chain.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts blinking; a running timer starts over. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
