/*
 * Routes messages to android.util.Log by level under the caller's tag.
 */
package com.cylara.utils;

/**
 * The engine's log front: android.util.Log under one call per level, with printf-style variants.
 */
public final class Log {
    private Log() { }

    public static void info(String tag, String msg) {
        // String.valueOf turns a null msg into "null" before logging.
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String format, Object... args) {
        // Formats with the default locale before logging.
        android.util.Log.i(tag, String.format(format, args));
    }

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
