/*
 * Collects launch timing steps into one static JSON object, each value being the milliseconds
 * elapsed since original_time. traceClickStart, or the first traceCostInPartKey call, creates the
 * object and fixes its origin, and later traceCostInPartKey calls add steps. endTraceCostTime then
 * stores the JSON in the bundle, reports success or failure with the total time, and clears it so
 * the next launch starts fresh. Exceptions are caught and printed rather than thrown.
 */
package com.zallevan.client.launch;

import android.os.Bundle;

import com.zallevan.client.trace.ElkCpcStreamTracer;
import com.cylara.utils.Log;

import org.json.JSONObject;

public final class LaunchCost {

    public static final String KEY_CLICK = "click";
    public static final String KEY_HTTP_REQ_CLOUD_APP_BEGIN_CPC = "http_req_cloudapp_begin_cpc";
    public static final String KEY_HTTP_CHECK_PHONE_STATUS_BEGIN_CPC = "http_check_phone_status_begin_cpc";
    public static final String KEY_HTTP_CHECK_PHONE_INFO_BEGIN_CPC = "http_check_phone_info_begin_cpc";
    public static final String KEY_HTTP_OPEN_STREAMING_BEGIN_CPC = "http_openstreaming_begin_cpc";
    public static final String KEY_CALL_ACS_PLAYER_LAUNCH_BY_AUTOSTREAM = "call_acs_player_launch_autostream";
    public static final String KEY_CALL_ACS_PLAYER_LAUNCH_BY_CACHE = "call_acs_player_launch_by_cache";
    public static final String KEY_HTTP_SHARE_STREAM_BEGIN = "http_sharestream_begin";
    public static final String KEY_HTTP_SHARE_STREAM_END = "http_sharestream_end";
    public static final String KEY_HTTP_CHECK_PHONE_STATUS_END_CPC = "http_check_phone_status_end_cpc";
    public static final String KEY_HTTP_CHECK_PHONE_INFO_END_CPC = "http_check_phone_info_end_cpc";
    public static final String KEY_CALL_ACTIVITY_BEGIN = "UI_call_activity_begin";
    public static final String KEY_CALL_ACTIVITY_END = "UI_call_activity_end";
    public static final String KEY_HTTP_CHECK_LICENSE = "http_check_license";
    public static final String KEY_HTTP_OPEN_STREAMING_END_CPC = "http_openstreaming_end_cpc";
    public static final String KEY_RECV_KEY_FRAME = "recv_first_key_frame";
    public static final String KEY_HTTP_REQ_CLOUD_APP_END_CPC = "http_req_cloudapp_end_cpc";
    public static final String KEY_HTTP_AUTOSTREAM_BEGIN = "http_autostream_begin";
    public static final String KEY_HTTP_AUTOSTREAM_END = "http_autostream_end";
    public static final String KEY_START = "start";
    public static final String KEY_LAUNCH = "launch";
    public static final String KEY_ORIGINAL_TIME = "original_time";
    public static final String KEY_LAUNCH_DELAYED = "launchDelayed";

    /**
     * Null between launches; it is created lazily by traceClickStart or traceCostInPartKey and
     * reset by endTraceCostTime, with no locking around any access.
     */
    public static JSONObject launchTrace;

    public static void traceClickStart(Bundle bundle) {
        try {
            Log.info("LaunchCost", "traceClickStart ");

            long startTime = bundle.getLong("traceCostTime");

            // An existing trace is reused, so steps recorded earlier stay in it, but original_time
            // is overwritten below.
            if (launchTrace == null) {
                launchTrace = new JSONObject();
            }
            // Bundle.getLong returns 0 for a missing key, which takes this branch. Example: with
            // traceCostTime 1000 and now 1250, original_time becomes 1000 and click becomes 250.
            if (startTime == 0) {
                launchTrace.put(KEY_ORIGINAL_TIME, System.currentTimeMillis());
                launchTrace.put(KEY_CLICK, 0);
            } else {
                launchTrace.put(KEY_ORIGINAL_TIME, startTime);
                launchTrace.put(KEY_CLICK, System.currentTimeMillis() - startTime);
            }
            launchTrace.put("retry", bundle.getBoolean("retry", false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String endTraceCostTime(Bundle bundle, boolean success, int apiType, String failReason) {
        try {
            if (launchTrace != null) {
                launchTrace.put("isSuccess", success);
                String costTime = launchTrace.toString();
                Log.error("LaunchCost", "launch endCostTime " + costTime);

                long originalTime = launchTrace.optLong(KEY_ORIGINAL_TIME);
                // The total runs from original_time to now and does not depend on the per-step
                // values stored in the JSON.
                long costTotal = System.currentTimeMillis() - originalTime;
                bundle.putString("launchCost", costTime);

                if (success) {
                    ElkCpcStreamTracer.getInstance().traceLaunchSuccess(bundle, apiType, "ReceivedFirstIFrame", costTotal);
                } else {
                    ElkCpcStreamTracer.getInstance().traceLaunchFailure(bundle, apiType, failReason, costTotal);
                }

                // Clearing traceCostTime and the static trace makes the next traceClickStart time
                // from its own call instead of this launch's start.
                bundle.putLong("traceCostTime", 0);
                launchTrace = null;
                return costTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void traceCostInPartKey(Bundle bundle, String key) {
        try {
            // With no recorded click, timing starts here, so this first step's cost is close to 0.
            if (launchTrace == null) {
                launchTrace = new JSONObject();
                launchTrace.put(KEY_ORIGINAL_TIME, System.currentTimeMillis());
                launchTrace.put("retry", bundle.getBoolean("retry", false));
            }

            // A positive launchDelayed is copied once and then removed from the bundle, so later
            // steps do not record it again.
            if (bundle.getLong(KEY_LAUNCH_DELAYED) > 0) {
                launchTrace.put(KEY_LAUNCH_DELAYED, bundle.getLong(KEY_LAUNCH_DELAYED));
                bundle.remove(KEY_LAUNCH_DELAYED);
            }

            long originalTime = launchTrace.optLong(KEY_ORIGINAL_TIME);
            long endTime = System.currentTimeMillis();
            long costTime = endTime - originalTime;

            Log.warn("LaunchCost", key + ", " + costTime);

            // Example: with original_time 1000 and a call at 1400 for http_autostream_begin, that
            // key gets 400; repeating the same key overwrites the earlier value.
            launchTrace.put(key, costTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
