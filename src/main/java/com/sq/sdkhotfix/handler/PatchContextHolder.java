/*
 * Shared holder of the engine's context; it stays null until init, which HotFixManager.init calls.
 */
package com.sq.sdkhotfix.handler;

import android.content.Context;

/** The application context of the hot-fix engine. */
public class PatchContextHolder {
    private static final PatchContextHolder instance = new PatchContextHolder();
    public Context context;

    public static PatchContextHolder getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }
}
