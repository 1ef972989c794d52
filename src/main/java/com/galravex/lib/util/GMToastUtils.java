/*
 * show and showLength differ only in duration. Both go through toast, which drops empty messages
 * and any call made before an application context is held, then posts the Toast to the main
 * looper.
 */
package com.galravex.lib.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.galravex.lib.SDKContextHolder;

/**
 * Toasts from any thread; empty messages are not shown.
 */
public final class GMToastUtils {
    private GMToastUtils() {
    }

    public static void show(String msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    public static void showLength(String msg) {
        toast(msg, Toast.LENGTH_LONG);
    }

    private static void toast(String msg, int duration) {
        if (TextUtils.isEmpty(msg) || SDKContextHolder.getApplicationContext() == null) {
            return;
        }
        // Posting lets worker threads, such as network callbacks, show toasts; the context is read
        // again when the post runs.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(SDKContextHolder.getApplicationContext(), msg, duration).show());
    }
}
