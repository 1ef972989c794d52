/*
 * Static helpers that pass debug, info and warning messages, with their tag, unchanged to
 * android.util.Log.
 */
package com.sq.sdk.cloudgame;

/** The cloud SDK's log. */
public class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
