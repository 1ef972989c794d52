/*
 * Copies the "external" address and port of a phone-IP answer into the launch bundle and stores
 * them, with the device id, under the bundle's userPhoneId in SpUtils.
 */
package com.zallevan.client.request.cpc;

import android.os.Bundle;

import com.zallevan.client.utils.SpUtils;

import org.json.JSONObject;

/** Keeps a cloud phone's external address, port and device for its next launch. */
public final class UserPhoneIpHelper {
    public static void saveUserPhoneIp(Bundle bundle, JSONObject data) {
        if (data == null || bundle == null) {
            return;
        }
        JSONObject external = data.optJSONObject("external");
        if (external == null) {
            return;
        }
        // optString and optInt give "" and 0 for missing keys.
        bundle.putString("address", external.optString("address"));
        bundle.putInt("aport", external.optInt("aport"));
        // The bundle's deviceId is only replaced when the answer has one, while SpUtils gets ""
        // for it.
        if (data.has("deviceId")) {
            bundle.putString("deviceId", data.optString("deviceId"));
        }
        SpUtils.addUserPhoneInfo(bundle.getString("userPhoneId"), external.optString("address"),
                external.optInt("aport"), data.optString("deviceId"));
    }
}
