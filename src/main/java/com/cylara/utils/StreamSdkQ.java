package com.cylara.utils;

import android.content.Context;
import android.os.Build;

/**
 * Application context (the one ContextHolder keeps) and the CPU ABI the engine's libraries are
 * picked for.
 */
public final class StreamSdkQ {
    private StreamSdkQ() { }

    public static Context StreamSdkQ() {
        return ContextHolder.getContext();
    }

    public static String StreamSdkW() {
        return Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }
}
