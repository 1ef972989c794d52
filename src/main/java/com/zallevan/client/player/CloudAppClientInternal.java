package com.zallevan.client.player;

import com.cylara.utils.Log;

import org.json.JSONObject;

/** Internal state of the streaming client: platform switches, launch options and the last reboot result. */
public final class CloudAppClientInternal {

    /** The back end: CPC (true) or SQC. Set both CPC flags through setPlatformCpc. */
    public static class PlatformConfig {
        public static boolean sIsCPC;
    }

    /** CPC REST API switch read by the worker-domain check; kept equal to sIsCPC. */
    public static class Settings {
        public static boolean IS_CPC_API;
    }

    /**
     * Launch options of the SQC API: IS_ASYNC asks for the asynchronous autostream ("async"),
     * USE_CLIENT_TOKEN signs with the client token, IS_POOL_API uses the pool API.
     */
    public static class LaunchOptions {
        public static boolean IS_ASYNC;
        public static boolean USE_CLIENT_TOKEN;
        public static boolean IS_POOL_API;
    }

    /**
     * volatile so a write from one thread is seen by the others.
     */
    public static volatile String lastRebootResult;

    public static void setPlatformCpc(boolean cpc) {
        // Writes both flags together. Setting only one lets the two switches disagree.
        PlatformConfig.sIsCPC = cpc;
        Settings.IS_CPC_API = cpc;
    }

    /** Reports how a launch ended: an error code with its text, or 5021201 when the user left. */
    public static void reportLaunchResult(int code, String msg) {
        Log.info("CloudAppClientInternal", "launch result " + code + " " + msg);
    }

    /** A reboot the server refused is reported as launch result 5021310 with its message. */
    public static void handleRebootResult(String result) {
        lastRebootResult = result;
        try {
            JSONObject json = new JSONObject(result);
            // Only code "1" counts as success. A missing code reads as "" and is reported.
            if (!"1".equals(json.optString("code"))) {
                reportLaunchResult(5021310, json.optString("message"));
            }
        } catch (Exception e) {
            // Unparsable results are reported as their raw text, and a null result as "null".
            reportLaunchResult(5021310, String.valueOf(result));
        }
    }
}
