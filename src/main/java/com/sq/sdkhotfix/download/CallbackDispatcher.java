package com.sq.sdkhotfix.download;

import android.os.Handler;
import android.os.Looper;

/** Runs callbacks on the main thread. */
public class CallbackDispatcher {
    /**
     * Creates a new Handler on each call. The runnable is always queued, never run inline, even
     * when called from the main thread.
     */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
