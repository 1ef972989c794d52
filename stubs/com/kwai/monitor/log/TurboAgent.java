// Stand-in for the Kuaishou ad-attribution SDK's TurboAgent (not served here; its servers can't be
// reached): records each call it receives in `calls`, for tests to read.
package com.kwai.monitor.log;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class TurboAgent {
    public static final List<String> calls = new ArrayList<>();

    private TurboAgent() {
    }

    public static void init(TurboConfig config) {
        calls.add("init " + config);
    }

    public static void onAppActive() {
        calls.add("onAppActive");
    }

    public static void onPageResume(Activity activity) {
        calls.add("onPageResume " + activity.getClass().getSimpleName());
    }

    public static void onPagePause(Activity activity) {
        calls.add("onPagePause " + activity.getClass().getSimpleName());
    }

    public static void onRegister() {
        calls.add("onRegister");
    }

    public static void onGameCreateRole(String roleName) {
        calls.add("onGameCreateRole " + roleName);
    }

    public static void onGameUpgradeRole(int level) {
        calls.add("onGameUpgradeRole " + level);
    }

    public static void onOrderSubmit(double amount) {
        calls.add("onOrderSubmit " + amount);
    }

    public static void onPay(double amount) {
        calls.add("onPay " + amount);
    }

    public static void reportKeyPathOptimization(String action) {
        calls.add("reportKeyPathOptimization " + action);
    }
}
