/*
 * Drives a periodic toggle from the main looper: start posts one tick half a second out, each tick
 * runs the toggle and reposts itself, and stop removes the pending tick so the cycle ends.
 */
package com.evvono.quran.Yoruba.translation;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle every half second on the main thread from start() until stop(): a blinking view. */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // Reposting from inside run is what keeps the blinking going.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    /** Starts blinking; a second start keeps one rhythm. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
