// Stand-in for the Tencent GDT user-action SDK's GDTAction (not served here; its servers can't be
// reached): records each call it receives in `calls`, for tests to read.
package com.qq.gdt.action;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class GDTAction {
    public static final List<String> calls = new ArrayList<>();

    private GDTAction() {
    }

    public static void setAnidEnable(boolean enable) {
        calls.add("setAnidEnable " + enable);
    }

    public static void init(Context context, String userActionSetId, String appSecretKey) {
        calls.add("init " + userActionSetId + " " + appSecretKey);
    }

    public static void start() {
        calls.add("start");
    }

    public static void logAction(String action) {
        calls.add("logAction " + action);
    }

    public static void logAction(String action, JSONObject params) {
        calls.add("logAction " + action + " " + params);
    }
}
