package com.galravex.lib.util;

/**
 * Whether the game is in the foreground: an Activity of it is started (SDKConfigure's lifecycle
 * tracker keeps it).
 */
public final class GMAppUtil {
    /**
     * Not volatile, so another thread may read a stale value after the tracker writes.
     */
    public static boolean isForeground;

    private GMAppUtil() {
    }
}
