package com.cylara.utils;

import android.content.Context;
import android.os.Build;

/**
 * Application context (the one ContextHolder keeps) and the CPU ABI the engine's libraries are
 * picked for.
 */
public final class AppEnv {
    private AppEnv() { }

    public static Context getContext() {
        return ContextHolder.getContext();
    }

    public static String getLibCpuAbi() {
        // The first supported ABI is the preferred one. CPU_ABI is used only when the list is
        // missing or empty.
        return Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }
}
