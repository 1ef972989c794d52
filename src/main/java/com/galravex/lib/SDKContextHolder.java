package com.galravex.lib;

import android.app.Activity;
import android.content.Context;

/**
 * The SDK's contexts: the application, set by SDKConfigure.preInit/init, and the game's current
 * Activity (set by init and kept current on each resume), which callers use to start screens.
 */
public final class SDKContextHolder {
    private static Context sApplication;
    private static Activity sActivity;

    private SDKContextHolder() {
    }

    public static void init(Context context) {
        // Only the application context is kept for the whole process, since it outlives any
        // Activity.
        sApplication = context.getApplicationContext();
        // An application context leaves the last Activity in place.
        if (context instanceof Activity) {
            sActivity = (Activity) context;
        }
    }

    /** The current game Activity, or the application before there is one. */
    public static Context getContext() {
        // Null before init.
        return sActivity != null ? sActivity : sApplication;
    }

    public static Context getApplicationContext() {
        return sApplication;
    }
}
