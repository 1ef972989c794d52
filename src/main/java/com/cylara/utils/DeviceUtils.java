package com.cylara.utils;

import android.content.Context;
import android.provider.Settings;

public final class DeviceUtils {
    private DeviceUtils() { }

    /** The ANDROID_ID of the held context, or "" before the context is set. */
    public static String getDeviceId() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            // Returns "" until ContextHolder.init has run.
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is returned as "".
        return id == null ? "" : id;
    }
}
