/*
 * Builds each trace event as JSON and hands it to ApiTraceReporter.upload, which adds the launch
 * ids and the time and posts it in the background. Success and failure share one event shape, told
 * apart by code 200 or 400.
 */
package com.zallevan.client.trace;

import android.os.Bundle;

import org.json.JSONObject;

/** Traces the steps of a launch and its total time to the trace host. */
public final class ElkCpcStreamTracer {
    private static final ElkCpcStreamTracer INSTANCE = new ElkCpcStreamTracer();

    public enum StreamingSteps {
        API_REQ_OPEN_STREAMING_INFO
    }

    public static ElkCpcStreamTracer getInstance() {
        return INSTANCE;
    }

    /** A launch that reached its step (the first key frame), costMs after the click. */
    public void traceLaunchSuccess(Bundle bundle, int apiType, String step, long costMs) {
        send(bundle, "launch", apiType, 200, step, costMs);
    }

    public void traceLaunchFailure(Bundle bundle, int apiType, String failReason, long costMs) {
        send(bundle, "launch", apiType, 400, failReason, costMs);
    }

    /**
     * The retry count is passed on as given.
     */
    public void traceStep(StreamingSteps step, Bundle bundle, int code, String msg, String data, int retry) {
        try {
            // A JSON error is printed here and the event is dropped, so tracing never throws to
            // the caller.
            JSONObject event = new JSONObject().put("type", "step").put("step", step.name()).put("code", code)
                    .put("message", msg).put("data", data).put("retry", retry);
            ApiTraceReporter.upload(bundle, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void send(Bundle bundle, String type, int apiType, int code, String msg, long costMs) {
        try {
            JSONObject event = new JSONObject().put("type", type).put("apiType", apiType).put("code", code)
                    .put("message", msg).put("cost", costMs);
            // launchCost is copied only when the bundle holds it as a string.
            if (bundle != null && bundle.getString("launchCost") != null) {
                event.put("launchCost", bundle.getString("launchCost"));
            }
            ApiTraceReporter.upload(bundle, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
