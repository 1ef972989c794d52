package com.cylara.utils;

import android.content.Context;

/**
 * Holds the application context for the streaming engine's helpers; set once the player (or the
 * client's init) first sees a context.
 */
public final class ContextHolder {
    private static Context context;

    private ContextHolder() { }

    public static void init(Context ctx) {
        if (ctx != null) {
            // The application context is kept when there is one, so an activity is not held. A
            // null ctx keeps the previous value.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static Context getContext() {
        return context;
    }
}
