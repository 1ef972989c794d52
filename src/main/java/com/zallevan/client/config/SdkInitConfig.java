package com.zallevan.client.config;

import com.zallevan.client.player.SdkConfigCache;

/** The server-delivered SDK settings; the same item SdkConfigCache holds. */
public final class SdkInitConfig {
    public static SdkConfigCache.ConfigItem getConfigItem() {
        // Returns the same object SdkConfigCache holds, read fresh on each call.
        return SdkConfigCache.configItem;
    }
}
