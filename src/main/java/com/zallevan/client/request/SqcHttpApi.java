/*
 * Most methods name an API string resource and go through the synchronous post, which merges the
 * caller's bundle over the launch's bundle for headers and signing and throws on an error answer.
 * The pool methods instead hand a bundle topped up by withAuth to RequestManager's own calls.
 * async is the one place that turns an exception into a listener callback, so a Call only has to
 * throw. The config and screenshot requests do extra work inside the same background task before
 * the listener hears anything.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.SdkConfigLoader;
import com.cylara.utils.TaskExecutor;
import com.galravex.cloudphone.R;

import org.json.JSONObject;

/**
 * The SQC side of HttpApiDispatch: each call runs in the background through the request client
 * and answers the listener with the body, or with the error JSON {"code","message"}.
 */
public final class SqcHttpApi {

    /**
     * One unit of background work, given the request client and the app context; anything it
     * throws is reported by async.
     */
    interface Call {
        String run(RequestManager rm, Context context) throws Exception;
    }

    /**
     * A null listener is allowed: the work still runs, and its result or error is dropped.
     */
    private static void async(IRequestListener listener, Call call) {
        TaskExecutor.getInstance().execute(() -> {
            String result;
            try {
                // The singleton client and the context are fetched on the worker thread when the
                // task runs, not when it is queued.
                result = call.run(RequestManager.getInstance(), com.cylara.utils.AppEnv.getContext());
            } catch (Exception e) {
                if (listener != null) {
                    // String.valueOf turns a null exception message into the text "null" rather
                    // than passing null on.
                    listener.onError(HttpApiDispatch.createCallbackErrMessage(e, 5021102, String.valueOf(e.getMessage())));
                }
                // Returning here keeps onSuccess from also being called after onError.
                return;
            }
            if (listener != null) {
                listener.onSuccess(result);
            }
        });
    }

    /**
     * POSTs the bundle's values as a signed form to api, with the launch's tokens and ids (the
     * bundle's own win) as headers and signing key; throws on an error answer.
     */
    public static String post(RequestManager rm, Context context, int api, Bundle params) {
        // Copy of the launch bundle with the caller's values laid over it, so a key in params
        // wins: with userId "a" in the launch and "b" in params, the headers use "b".
        Bundle auth = new Bundle(rm.getBundle());
        auth.putAll(params);
        com.cylara.https.SqcHttpClient.Request request = rm.getHttpRequest(context, context.getString(api));
        // Only the caller's params are parsed into the request; the launch's values reach just the
        // headers and the signing key.
        rm.parseBundleRequestParams(params, request);
        request.headers = rm.buildHeader(auth);
        String secretKey = auth.getString("secretKey");
        // Both encoders take the request's params and the merged secretKey;
        // LaunchOptions.USE_CLIENT_TOKEN picks RequestManager's encoder over SqcHttpClient's
        // signed form.
        request.body = (CloudAppClientInternal.LaunchOptions.USE_CLIENT_TOKEN ? rm.buildParams(request.params, secretKey)
                : com.cylara.https.SqcHttpClient.buildSignedForm(request.params, secretKey)).getBytes();
        // By this point the params are already encoded into body.
        request.params = null;
        com.cylara.https.SqcHttpClient.Response response = com.cylara.https.SqcHttpClient.post(request);
        // checkHttpResult throws on an error answer, so post only returns the body of a success
        // and async turns the throw into onError.
        rm.checkHttpResult(response);
        return response.body;
    }

    private static void post(int api, Bundle params, IRequestListener listener) {
        async(listener, (rm, c) -> post(rm, c, api, params));
    }

    /**
     * The share type carries the string resource of its own API.
     */
    public static void reqCloudShareApi(CloudShareApiType type, Bundle b, IRequestListener l) {
        post(type.api, b, l);
    }

    /** Fetches the SDK config and puts it in force (SdkConfigLoader). */
    public static void reqSdkInitConfig(Bundle b, IRequestListener l) {
        // The config is applied before the listener hears of it; an answer without a "data" object
        // leaves the config unchanged but still succeeds, while a body that is not JSON ends in
        // onError.
        async(l, (rm, c) -> {
            String body = post(rm, c, R.string.api_client_sdk_config_init, b);
            SdkConfigLoader.apply(new JSONObject(body).optJSONObject("data"));
            return body;
        });
    }

    public static void reqInstallBlackList(Bundle b, IRequestListener l) {
        post(R.string.api_get_install_black_list, b, l);
    }

    public static void reqLogUploadObsUrl(Bundle b, IRequestListener l) {
        post(R.string.api_client_get_log_upload_url, b, l);
    }

    public static void reqReportObsLogRecord(Bundle b, IRequestListener l) {
        post(R.string.api_client_report_obs_save_log_record, b, l);
    }

    public static void reqTempAuthToken(Bundle b, IRequestListener l) {
        post(R.string.api_get_token, b, l);
    }

    public static void reqCaptureScreenshot(Bundle b, IRequestListener l) {
        post(R.string.api_capture_screenshot, b, l);
    }

    public static void reqRoomRightGrant(Bundle b, IRequestListener l) {
        post(R.string.api_room_right_grant, b, l);
    }

    public static void reqRoomRightRefresh(Bundle b, IRequestListener l) {
        post(R.string.api_room_right_refresh, b, l);
    }

    public static void reqSystemAnnouncement(Bundle b, IRequestListener l) {
        post(R.string.api_get_alert_message, b, l);
    }

    public static void reqUserPhoneIp(Bundle b, IRequestListener l) {
        async(l, (rm, c) -> {
            // Same merge as post: the caller's values win over the launch's.
            Bundle bundle = new Bundle(rm.getBundle());
            bundle.putAll(b);
            String body = rm.getUserPhoneIP(c, bundle);
            // getUserPhoneIP gives back only a string, so it is wrapped in a status-200 response
            // for checkHttpResult to judge by its body.
            rm.checkHttpResult(body(body));
            return body;
        });
    }

    public static void reqDeviceFreeze(Bundle b, IRequestListener l) {
        // The pool calls below get the caller's bundle with any missing tokens filled in from the
        // launch.
        async(l, (rm, c) -> rm.deviceFreeze(c, withAuth(rm, b)));
    }

    public static void reqDeviceRecycle(Bundle b, IRequestListener l) {
        async(l, (rm, c) -> rm.deviceRecycle(c, withAuth(rm, b)));
    }

    public static void reqDeviceDistribute(Bundle b, IRequestListener l) {
        async(l, (rm, c) -> rm.deviceDistribute(c, withAuth(rm, b)));
    }

    public static void reqDeviceRenewal(Bundle b, IRequestListener l) {
        async(l, (rm, c) -> rm.deviceRenewal(c, withAuth(rm, b)));
    }

    public static void reqDeviceList(Bundle b, IRequestListener l) {
        async(l, (rm, c) -> rm.deviceList(c, withAuth(rm, b)));
    }

    public static void reqNotifyScreenshot(Bundle b, IRequestListener l) {
        async(l, (rm, c) -> rm.notifyScreenshot(c, withAuth(rm, b)));
    }

    /** Asks for the room's screenshot URL up to times times, intervalMs apart, until it is ready. */
    public static void pollCaptureScreenshotUrl(Bundle b, IRequestListener l, int times, long intervalMs) {
        // Each try is a full signed post, and an error answer throws and ends the polling at once.
        // The sleep also follows the last try, so times 3 with 500 ms makes up to 3 posts and 1.5
        // s of sleep before the exception; times 0 throws straight away.
        async(l, (rm, c) -> {
            for (int i = 0; i < times; i++) {
                String body = post(rm, c, R.string.api_get_room_screenshot_url, b);
                JSONObject data = new JSONObject(body).optJSONObject("data");
                if (data != null && !TextUtils.isEmpty(data.optString("url"))) {
                    return body;
                }
                Thread.sleep(intervalMs);
            }
            throw new IllegalStateException("screenshot url not ready after " + times + " polls");
        });
    }

    /** The pool API authenticates with the tokens in the bundle: the launch's unless given. */
    private static Bundle withAuth(RequestManager rm, Bundle b) {
        // Works on a copy, so the caller's bundle is left as it was.
        Bundle bundle = new Bundle(b);
        for (String key : new String[]{"accessToken", "userId", "userPhoneId", "traceCode"}) {
            // containsKey counts a key the caller gave as null as given, so it is not replaced.
            if (!bundle.containsKey(key) && rm.getBundle().containsKey(key)) {
                bundle.putString(key, rm.getBundle().getString(key));
            }
        }
        return bundle;
    }

    /**
     * Status 200 is set so only the body decides the result of checkHttpResult.
     */
    private static com.cylara.https.SqcHttpClient.Response body(String body) {
        com.cylara.https.SqcHttpClient.Response response = new com.cylara.https.SqcHttpClient.Response();
        response.status = 200;
        response.body = body;
        return response;
    }
}
