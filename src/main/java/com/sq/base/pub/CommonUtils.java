/*
 * Joins parts with ApiLog.format, trimmed, into a debug log; exceptions go to the error log with
 * their trace.
 */
package com.sq.base.pub;

import com.sq.api.core.util.ApiLog;

/** Tagged debug logs of the patch tasks. */
public class CommonUtils {
    public static void log(String tag, Object... parts) {
        android.util.Log.d(tag, ApiLog.format(parts).trim());
    }

    public static void logException(String tag, String message, Exception e) {
        android.util.Log.e(tag, message, e);
    }
}
