/*
 * Passes info messages straight to android.util.Log under the given tag.
 */
package com.sq.base.pub;

public class Log {
    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
