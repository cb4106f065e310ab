package com.weldatro.anasheedmsharyafasy;

import android.os.Handler;

/**
 * Runs a runnable every interval on the main thread while running is set. The owner starts it
 * by posting blinkRunnable and setting running.
 */
public class BlinkTask {
    final Handler handler = new Handler();
    final long interval = 500L;
    volatile boolean running;
    final Runnable blinkRunnable;

    public BlinkTask(final Runnable runnable) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(blinkRunnable);
    }
}
