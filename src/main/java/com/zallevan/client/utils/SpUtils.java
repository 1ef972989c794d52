/*
 * Stores each cloud phone's launch values as one JSON string in the shared streamsdk preferences
 * and reads them back as a Bundle; adding overwrites the entry, removing deletes it.
 */
package com.zallevan.client.utils;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

/** Per-phone launch cache: the address, port and device of each cloud phone's last launch. */
public final class SpUtils {
    /**
     * Each entry's key is this prefix plus the userPhoneId, e.g. phone 42 is kept under
     * USER_PHONE_INFO_42.
     */
    private static final String PREFIX = "USER_PHONE_INFO_";

    public static void addUserPhoneInfo(String userPhoneId, String address, int aport, String deviceId) {
        try {
            JSONObject info = new JSONObject().put("address", address).put("aport", aport).put("deviceId", deviceId);
            // apply writes to disk later, but a read right after already sees the new value.
            Utils.getPreferences().edit().putString(PREFIX + userPhoneId, info.toString()).apply();
        } catch (Exception e) {
            // On failure the old entry, if any, stays as it was.
            e.printStackTrace();
        }
    }

    public static void removeUserPhoneInfo(String userPhoneId) {
        Utils.getPreferences().edit().remove(PREFIX + userPhoneId).apply();
    }

    /** The cached values of that phone plus its userPhoneId; empty when nothing is cached. */
    public static Bundle getCacheBundle(String userPhoneId) {
        Bundle bundle = new Bundle();
        SharedPreferences sp = Utils.getPreferences();
        String json = sp.getString(PREFIX + userPhoneId, null);
        if (json == null) {
            return bundle;
        }
        try {
            // A corrupt entry throws here and leaves the Bundle empty, even without userPhoneId.
            JSONObject info = new JSONObject(json);
            bundle.putString("userPhoneId", userPhoneId);
            bundle.putString("address", info.optString("address"));
            // A missing key reads as "" or 0 through optString and optInt.
            bundle.putInt("aport", info.optInt("aport"));
            bundle.putString("deviceId", info.optString("deviceId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundle;
    }
}
