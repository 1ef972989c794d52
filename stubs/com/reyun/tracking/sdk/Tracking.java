// Stand-in for the Reyun TrackingIO SDK's Tracking (not served here; its servers can't be reached):
// records each call it receives in `calls`, for tests to read.
package com.reyun.tracking.sdk;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Tracking {
    public static final List<String> calls = new ArrayList<>();

    private Tracking() {
    }

    public static void setDebugMode(boolean debug) {
        calls.add("setDebugMode " + debug);
    }

    public static void initWithKeyAndChannelId(Application application, InitParameters parameters) {
        calls.add("init " + parameters.appKey + " " + parameters.channelId);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        calls.add("setLoginSuccessBusiness " + accountId);
    }

    public static void setRegisterWithAccountID(String accountId) {
        calls.add("setRegisterWithAccountID " + accountId);
    }

    public static void setOrder(String orderId, String currency, float amount) {
        calls.add("setOrder " + orderId + " " + currency + " " + amount);
    }

    public static void setEvent(String name, Map<String, Object> params) {
        calls.add("setEvent " + name + " " + params);
    }

    public static void exitSdk() {
        calls.add("exitSdk");
    }
}
