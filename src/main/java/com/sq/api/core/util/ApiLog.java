/*
 * Formats any mix of values into one string and writes it to the Android log under a single tag at
 * error, verbose or debug level. Each writer checks the static enabled switch first, so no
 * formatting work is done while logging is off.
 */
package com.sq.api.core.util;

import android.util.Log;

import java.util.Arrays;

public class ApiLog {
    private static final String TAG = "API-MODULE";
    public static boolean enabled = true;

    /**
     * Every value is prefixed with a space and null prints as null, so format("id", 7, null) gives
     * " id 7 null"; a Throwable instead starts a new line with its full stack trace.
     */
    public static String format(Object... message) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object o : message) {
            if (o == null) {
                stringBuilder.append(" null");
            } else if (o instanceof Throwable) {
                stringBuilder.append("\n");
                stringBuilder.append(stackTraceOf((Throwable) o));
            } else if (o.getClass().isArray()) {
                stringBuilder.append(" ");
                if (o instanceof Object[]) {
                    stringBuilder.append(Arrays.toString((Object[]) o));
                } else {
                    // Primitive arrays cannot be cast to Object[]; strip the wrapper's brackets
                    String text = Arrays.deepToString(new Object[]{o});
                    // For an int[] {1, 2} the wrapper yields "[[1, 2]]" and the substring keeps
                    // "[1, 2]".
                    stringBuilder.append(text, 1, text.length() - 1);
                }
            } else {
                stringBuilder.append(" ");
                stringBuilder.append(o);
            }
        }

        return stringBuilder.toString();
    }

    public static void error(Object... message) {
        if (!enabled) {
            return;
        }
        Log.e(TAG, format(message));
    }

    public static void verbose(Object... message) {
        if (!enabled) {
            return;
        }
        Log.v(TAG, format(message));
    }

    public static void debug(Object... message) {
        if (!enabled) {
            return;
        }
        Log.d(TAG, format(message));
    }

    public static String stackTraceOf(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    public static void setEnabled(boolean enabled) {
        ApiLog.enabled = enabled;
    }
}
