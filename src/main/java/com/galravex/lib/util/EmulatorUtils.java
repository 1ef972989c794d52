/*
 * Reports an emulator when the build fingerprint, model, hardware or product matches names that
 * emulator images report.
 */
package com.galravex.lib.util;

import android.os.Build;

/**
 * Tells an emulator from a device by the build's own description.
 */
public final class EmulatorUtils {
    private EmulatorUtils() {
    }

    public static boolean isEmulator() {
        // String.valueOf turns a missing Build field into "null", so the string checks never
        // throw.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String hardware = String.valueOf(Build.HARDWARE);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || String.valueOf(Build.MODEL).contains("Android SDK built for")
                || hardware.equals("goldfish") || hardware.equals("ranchu")
                || String.valueOf(Build.PRODUCT).startsWith("sdk");
    }
}
