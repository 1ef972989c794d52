package com.zallevan.client.utils;

import android.text.TextUtils;

import com.zallevan.client.api.CloudAppEnv;

/** The access domain of each environment: one saved as available, else the resource default. */
public final class StreamSdkE {
    private static final String KEY = "AVAILABLE_ACCESS_DOMAIN_";

    public static String StreamSdkQ(CloudAppEnv env, String defaultHost) {
        String saved = Utils.StreamSdkU().getString(KEY + env.getValue(), "");
        return TextUtils.isEmpty(saved) ? defaultHost : saved;
    }

    /** Saves the domain to use for env; it must end with "/". Empty clears it. */
    public static void saveAvailableDomain(CloudAppEnv env, String domain) {
        Utils.StreamSdkU().edit().putString(KEY + env.getValue(), domain == null ? "" : domain).apply();
    }
}
