/*
 * Calls tick on the main looper, rescheduling itself after each call while running is set.
 */
package com.alnolor.abuchaarwitutnnet;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop.
 */
final class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public final void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, 500);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes 500 ms after start, not at once; a second start while running
            // queues nothing more.
            handler.postDelayed(loop, 500);
        }
    }

    void stop() {
        running = false;
        // Removing the queued loop stops further ticks; running = false also stops a loop already
        // taken off the queue.
        handler.removeCallbacks(loop);
    }
}
