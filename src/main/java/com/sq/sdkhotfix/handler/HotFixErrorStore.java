package com.sq.sdkhotfix.handler;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the failed hot fix of each config (read and cleared through HotFixUtils), with the base
 * APK it failed on; preferences is set by HotFixManager.init.
 */
public class HotFixErrorStore {
    public static final String PREFS_NAME = "sq_sdk_hotfix";
    private static final HotFixErrorStore instance = new HotFixErrorStore();
    public SharedPreferences preferences;

    public static HotFixErrorStore getInstance() {
        return instance;
    }

    /**
     * False before HotFixManager.init or when commit fails. Keys carry the configName prefix, so
     * each config keeps its own record.
     */
    public boolean saveHotFixError(String configName, boolean isError, String fixVersion, int fixVersionCode) {
        if (preferences == null) {
            return false;
        }
        Context context = PatchContextHolder.getInstance().context;
        return preferences.edit()
                .putBoolean(configName + "_isHotFixError", isError)
                .putString(configName + "_hotFixErrorVersion", fixVersion)
                .putInt(configName + "_hotFixErrorVersionCode", fixVersionCode)
                .putString(configName + "_hotFixFailBaseApkPath", context == null ? "" : context.getApplicationInfo().sourceDir)
                .commit();
    }
}
