package com.zallevan.client.player;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.utils.SpUtils;

import org.json.JSONObject;

/** After a reboot the phone's cached launch address is stale: it is dropped so the next launch asks again. */
public final class RebootHelper {
    private static final RebootHelper INSTANCE = new RebootHelper();

    public static RebootHelper getInstance() {
        return INSTANCE;
    }

    /**
     * True only when the bundle names a phone and the result's code is "1". Bad JSON or a null
     * bundle gives false.
     */
    public boolean onRebootResult(Bundle bundle, String result) {
        try {
            String phone = bundle == null ? null : bundle.getString("userPhoneId");
            // The phone id is checked before the JSON is parsed, so without a phone nothing is
            // parsed.
            if (!TextUtils.isEmpty(phone) && "1".equals(new JSONObject(result).optString("code"))) {
                SpUtils.removeUserPhoneInfo(phone);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
