package com.zallevan.client.utils;

import android.text.TextUtils;

import com.zallevan.client.api.CloudAppEnv;

/** The access domain of each environment: one saved as available, else the resource default. */
public final class AccessDomainStore {
    private static final String KEY = "AVAILABLE_ACCESS_DOMAIN_";

    public static String getAvailableDomain(CloudAppEnv env, String defaultHost) {
        // The key is per environment, so each env keeps its own domain. An empty saved value, as
        // saveAvailableDomain writes for null, falls back to defaultHost.
        String saved = Utils.getPreferences().getString(KEY + env.getValue(), "");
        return TextUtils.isEmpty(saved) ? defaultHost : saved;
    }

    /** Saves the domain to use for env; it must end with "/". Empty clears it. */
    public static void saveAvailableDomain(CloudAppEnv env, String domain) {
        Utils.getPreferences().edit().putString(KEY + env.getValue(), domain == null ? "" : domain).apply();
    }
}
