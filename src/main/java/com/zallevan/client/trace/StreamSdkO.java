package com.zallevan.client.trace;

import android.os.Bundle;

import org.json.JSONObject;

/** Traces the result of an upload or install on a cloud phone. */
public final class StreamSdkO {
    private static final StreamSdkO INSTANCE = new StreamSdkO();

    public static StreamSdkO StreamSdkW() {
        return INSTANCE;
    }

    public void StreamSdkQ(Bundle bundle, String pkgName, int code, String msg, String extra) {
        try {
            ApiTraceReporter.upload(bundle, new JSONObject().put("type", "upload").put("pkgName", pkgName)
                    .put("code", code).put("message", msg).put("extra", extra));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
