package com.galravex.lib.util;

import android.content.Context;

/**
 * Resource ids looked up by name in the host app's package (0 when there is none), so the SDK's
 * code needs no generated R class.
 */
public final class ProxyUtils {
    private ProxyUtils() {
    }

    private static int id(Context context, String name, String type) {
        // getIdentifier returns 0 for an unknown name. Resources must be in the host package under
        // exactly these names, and a renamed one only fails at run time.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getString(Context context, String name) {
        return id(context, name, "string");
    }

    public static int getDrawable(Context context, String name) {
        return id(context, name, "drawable");
    }

    public static int getLayout(Context context, String name) {
        return id(context, name, "layout");
    }

    /** A view id. */
    public static int getControl(Context context, String name) {
        // Feeds Activity.view in the login module, whose !! throws when this gives 0.
        return id(context, name, "id");
    }

    public static int getAnim(Context context, String name) {
        return id(context, name, "anim");
    }
}
