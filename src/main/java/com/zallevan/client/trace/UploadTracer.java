/*
 * Builds a JSON event of type "upload" from one upload or install result and hands it, with the
 * launch bundle, to ApiTraceReporter; getInstance returns the single shared instance.
 */
package com.zallevan.client.trace;

import android.os.Bundle;

import org.json.JSONObject;

/** Traces the result of an upload or install on a cloud phone. */
public final class UploadTracer {
    private static final UploadTracer INSTANCE = new UploadTracer();

    public static UploadTracer getInstance() {
        return INSTANCE;
    }

    public void traceUpload(Bundle bundle, String pkgName, int code, String msg, String extra) {
        try {
            // A null msg or extra leaves that key out, since JSONObject.put removes the key for a
            // null value.
            ApiTraceReporter.upload(bundle, new JSONObject().put("type", "upload").put("pkgName", pkgName)
                    .put("code", code).put("message", msg).put("extra", extra));
        } catch (Exception e) {
            // A failure is printed and swallowed, so the caller goes on.
            e.printStackTrace();
        }
    }
}
