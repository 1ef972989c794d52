package com.cylara.utils;

import android.content.Context;

import java.io.File;

/**
 * Device id fallback and the private library directory preparation.
 */
public final class DeviceEnv {
    private DeviceEnv() { }

    public static String getDeviceId() {
        return DeviceUtils.getDeviceId();
    }

    /** Empties dir (or creates it), so libraries copied next are the only files in it. */
    public static void clearDir(Context context, File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Only direct children are deleted. A non-empty subdirectory stays, and failed
                // deletes are ignored.
                f.delete();
            }
        }
        // listFiles is null when dir is missing; mkdirs then creates it.
        dir.mkdirs();
    }
}
