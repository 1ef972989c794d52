// Stand-in for the Umeng common SDK's UMConfigure (not served here; its servers can't be reached):
// records each call it receives in `calls`, for tests to read.
package com.umeng.commonsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final List<String> calls = new ArrayList<>();

    private UMConfigure() {
    }

    public static void preInit(Context context, String appKey, String channel) {
        calls.add("preInit " + appKey + " " + channel);
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        calls.add("submitPolicyGrantResult " + granted);
    }

    public static void setLogEnabled(boolean enabled) {
        calls.add("setLogEnabled " + enabled);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        calls.add("init " + appKey + " " + channel + " " + deviceType);
    }
}
