package com.elvaria.Jannifer.Lopez;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
final class PeriodicBlinker {
    private static final int INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };
    private boolean running;

    PeriodicBlinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing if already running. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
