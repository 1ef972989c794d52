/*
 * Reads and writes small values in one private SharedPreferences file: a classification string per
 * phone, keyed by its id, and a single region id. Writes use apply, so they are saved
 * asynchronously.
 */
package com.sq.sdk.cloudgame;

import android.content.Context;

/** The cloud SDK's stored values: each cloud phone's class (mobile or tablet) and the last started phone's region. */
public class SpConst {
    private static final String PREFS = "cloud_sdk_sp";

    public static String getCloudPhoneClassify(Context context, String phoneId) {
        // Returns the empty string for a phone whose classification was never stored.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("classify_" + phoneId, "");
    }

    public static void putCloudPhoneClassify(Context context, String phoneId, String classify) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("classify_" + phoneId, classify).apply();
    }

    public static long getRegionId(Context context) {
        // Returns 0 when no region was stored yet.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("region_id", 0L);
    }

    public static void putRegionId(Context context, long regionId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("region_id", regionId).apply();
    }
}
