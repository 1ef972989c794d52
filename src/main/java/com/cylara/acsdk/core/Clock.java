package com.cylara.acsdk.core;

import android.os.SystemClock;

/** The engine's time base: milliseconds since boot, sleep excluded, as input events use. */
public final class Clock {
    private Clock() { }

    /**
     * Uptime stops during deep sleep, so intervals spanning sleep come out short.
     */
    public static long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }
}
