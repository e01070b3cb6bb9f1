/*
 * Repeats a callback every 500 ms on the thread that created the handler, because the wrapper
 * reposts itself while running stays true.
 */
package com.elrobex.wardamusic;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds on the creating thread while running is set. The
 * caller posts task to start it and removes it to stop it.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Checked after the callback, so a callback that clears running ends the loop.
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
