package com.renrelin.bts;

import android.os.Handler;

/**
 * Runs a tick every interval milliseconds while running; callers post runnable and set running.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final int interval = 500;
    volatile boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
