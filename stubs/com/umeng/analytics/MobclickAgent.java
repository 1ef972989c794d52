// Stand-in for the Umeng analytics SDK's MobclickAgent: records each call it receives in
// UMConfigure.calls, for tests to read.
package com.umeng.analytics;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

import java.util.Map;
import java.util.TreeMap;

public final class MobclickAgent {
    private MobclickAgent() {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        UMConfigure.calls.add("onEvent " + eventId + " " + new TreeMap<>(params));
    }

    public static void onKillProcess(Context context) {
        UMConfigure.calls.add("onKillProcess");
    }
}
