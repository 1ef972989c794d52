package com.zallevan.client.trace;

import android.os.Bundle;

import com.zallevan.client.request.RequestManager;
import com.cylara.utils.Log;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Reports API failures (and the other traces of the client) to the trace host, one at a time in the background. */
public class ApiTraceReporter {
    private static final ApiTraceReporter INSTANCE = new ApiTraceReporter();
    /**
     * One thread, so traces are sent one at a time in the order they were reported.
     */
    private static final ExecutorService UPLOADER = Executors.newSingleThreadExecutor();

    public static ApiTraceReporter getInstance() {
        return INSTANCE;
    }

    public void report(Bundle bundle, String api, long code, String msg) {
        try {
            upload(bundle, new JSONObject().put("type", "api").put("api", api).put("code", code).put("message", msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds the launch's ids and the time to event and posts it to the trace host. */
    public static void upload(Bundle bundle, JSONObject event) {
        try {
            for (String key : new String[]{"userId", "userPhoneId", "traceCode", "roomSession", "deviceId"}) {
                // Only String values are copied; missing keys and values of other types are left
                // out.
                if (bundle != null && bundle.getString(key) != null) {
                    event.put(key, bundle.getString(key));
                }
            }
            // The time of reporting, not of sending; the queue can delay the upload.
            event.put("time", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The event goes to the upload as it is, so a caller must not change it after this call.
        UPLOADER.execute(() -> {
            try {
                RequestManager.getInstance().uploadTrace(com.cylara.utils.AppEnv.getContext(), event);
            } catch (Throwable t) {
                Log.info("ApiTraceReporter", "trace upload failed " + t.getMessage());
            }
        });
    }
}
