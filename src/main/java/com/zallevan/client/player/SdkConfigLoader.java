package com.zallevan.client.player;

import android.os.Bundle;

import com.zallevan.client.cache.DomainCache;
import com.zallevan.client.request.cpc.ChannelingApiV2Proxy;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.Log;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * Loads the server's SDK config into SdkConfigCache. On CPC it is fetched here; on SQC SqcHttpApi
 * fetches it and hands it to apply. The last config is kept and applied again at each load.
 */
public final class SdkConfigLoader {
    private static final String KEY = "SDK_INIT_CONFIG";

    public static void loadConfig(Bundle bundle) {
        try {
            // Only CPC fetches here. Off CPC, or when the fetch fails or its code isn't "1", the
            // saved config is applied instead.
            if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
                String body = ChannelingApiV2Proxy.getProxy().getCpcApi().requestSdkConfig(bundle);
                JSONObject json = new JSONObject(body);
                if ("1".equals(json.optString("code"))) {
                    apply(json.optJSONObject("data"));
                    return;
                }
            }
        } catch (Exception e) {
            Log.info("SdkConfigLoader", "loadConfig failed " + e.getMessage());
        }
        try {
            // The last saved data; "{}" when nothing is saved yet, which puts all defaults in
            // force.
            apply(new JSONObject(Utils.getPreferences().getString(KEY, "{}")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Takes each known key of data into a new config item and saves data for later loads. */
    public static void apply(JSONObject data) {
        if (data == null) {
            return;
        }
        // Starts from defaults, so a key missing from data falls back to its default rather than
        // keeping the earlier value.
        SdkConfigCache.ConfigItem item = new SdkConfigCache.ConfigItem();
        try {
            for (Field f : SdkConfigCache.ConfigItem.class.getFields()) {
                if (data.has(f.getName())) {
                    // Every field that isn't int is set as a long.
                    if (f.getType() == int.class) {
                        f.setInt(item, data.getInt(f.getName()));
                    } else {
                        f.setLong(item, data.getLong(f.getName()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SdkConfigCache.configItem = item;
        DomainCache.getInstance().saveBakTopDomainNames(data.optJSONArray("bakTopDomainNames"));
        // Saved as received, so the next loadConfig can apply it again when the fetch fails.
        Utils.getPreferences().edit().putString(KEY, data.toString()).apply();
    }
}
