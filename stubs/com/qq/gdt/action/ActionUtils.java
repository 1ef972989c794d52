// Stand-in for the Tencent GDT user-action SDK's ActionUtils (the standard game actions): records
// each call it receives in GDTAction.calls, for tests to read.
package com.qq.gdt.action;

public final class ActionUtils {
    private ActionUtils() {
    }

    public static void onPurchase(String type, String name, String id, int num, String channel, String currency, int value, boolean success) {
        GDTAction.calls.add("onPurchase " + type + " " + name + " " + id + " " + num + " " + channel + " " + currency + " " + value + " " + success);
    }

    public static void onCheckout(String type, String name, String id, int num, boolean virtual, String virtualType, String currency, boolean success) {
        GDTAction.calls.add("onCheckout " + type + " " + name + " " + id + " " + num + " " + currency + " " + success);
    }

    public static void onCreateRole(String role) {
        GDTAction.calls.add("onCreateRole " + role);
    }

    public static void onLogin(String method, boolean success) {
        GDTAction.calls.add("onLogin " + method + " " + success);
    }

    public static void onRegister(String method, boolean success) {
        GDTAction.calls.add("onRegister " + method + " " + success);
    }

    public static void onUpdateLevel(int level) {
        GDTAction.calls.add("onUpdateLevel " + level);
    }
}
