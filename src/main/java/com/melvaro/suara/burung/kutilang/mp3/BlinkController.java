/*
 * Repeats a toggle on the main thread: the task runs the toggle, then posts itself again after
 * intervalMillis.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every intervalMillis on the main thread while started.
 */
final class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    boolean started;
    final Runnable blinkTask;

    BlinkController(final Runnable toggle) {
        this.blinkTask = new Runnable() {
            @Override
            public void run() {
                // Checked at each run, so clearing started ends the loop before the next toggle.
                if (started) {
                    toggle.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
