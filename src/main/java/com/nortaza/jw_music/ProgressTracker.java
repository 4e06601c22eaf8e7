/*
 * Repeats a callback through a main-looper Handler. start() posts tick once, and each tick runs
 * the task and reposts itself for as long as running stays true.
 */
package com.nortaza.jw_music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the UI thread every half second, from start() until stop().
 */
public class ProgressTracker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                // Reposting after the task runs makes each interval count from the end of the
                // previous run, so ticks come later by the task's own run time.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    ProgressTracker(Runnable task) {
        this.task = task;
    }

    void start() {
        // Stops a second start() from posting a second tick chain, which would double the rate.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        // removeCallbacks drops a tick that is already queued; the running check inside tick
        // covers one that is already executing.
        handler.removeCallbacks(tick);
    }
}
