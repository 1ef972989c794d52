/*
 * Routes the SDK's server calls to one of two backends, picked at call time by
 * CloudAppClientInternal.PlatformConfig.sIsCPC (with a per-call override in reqUserPhoneIp). When
 * the flag is set, requests go through ChannelingApiV2Proxy's CPC or open API. Otherwise they go
 * to SqcHttpApi or RequestManager. Results come back through IRequestListener.onSuccess with the
 * response body or onError with a message; a few methods instead block and return a value. Some
 * methods hand their work to TaskExecutor and others run on the caller's thread until the HTTP
 * callback fires. The only shared mutable state is the static mIsUserOnboardHttpApi flag, which
 * stops token renewal and SDK config loading when set.
 */
package com.zallevan.client.api.dispatch;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.exception.ForceCloseException;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.RebootHelper;
import com.zallevan.client.player.SdkConfigLoader;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.request.SqcHttpApi;
import com.zallevan.client.request.cpc.ChannelingApiV2Proxy;
import com.zallevan.client.request.cpc.CpcResponseChecker;
import com.zallevan.client.request.cpc.HttpDomainHelper;
import com.zallevan.client.request.cpc.UserPhoneIpHelper;
import com.zallevan.client.request.cpc.openapi.OpenApiResponseParser;
import com.zallevan.client.trace.ApiTraceReporter;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.DeviceUtils;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.sq.api.core.HttpResponse;
import com.sq.api.core.callbak.HttpCallback;
import com.galravex.cloudphone.R;

import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A static-only dispatcher: each request method checks the platform flag, then either calls the
 * proxy with an HttpCallback that maps the response onto the listener, or delegates to the SQC
 * side. Error text is built in one of two ways: a JSON string from createCallbackErrMessage, or a
 * plain string of status code plus error text.
 */
public final class HttpApiDispatch {

    public static final String TAG = "HttpApiDispatch";
    /**
     * Public and mutable, and also written through setUseHttpApi. While it is true,
     * renewalClientToken and reqSdkInitConfig return at once without queuing or loading anything;
     * no other method here reads it.
     */
    public static boolean mIsUserOnboardHttpApi = false;

    /**
     * Builds the JSON error string {"code":…,"message":…} that root, classify and log-upload
     * failures send to onError. A typed exception's own code wins unless it is 0, and its own
     * message wins unless it is empty. For example, a ForceCloseException with error code 0 and an
     * empty message, passed with unifiedCode 5021309, yields code 5021309 and the caller's errMsg.
     * Any other exception type always uses both fallbacks.
     */
    public static String createCallbackErrMessage(Exception ex, int unifiedCode, String errMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            // AcsPlayerException exposes getCode while ForceCloseException exposes getErrCode, so
            // the two types need separate branches even though they apply the same fallback rule.
            if (ex instanceof AcsPlayerException) {
                int code = ((AcsPlayerException) ex).getCode() != 0 ? ((AcsPlayerException) ex).getCode() : unifiedCode;
                jsonObject.put("code", code);
                jsonObject.put("message", !TextUtils.isEmpty(((AcsPlayerException) ex).getMessage()) ? ((AcsPlayerException) ex).getMessage() : errMsg);
            }else if (ex instanceof ForceCloseException){
                int code = ((ForceCloseException) ex).getErrCode() != 0 ? ((ForceCloseException) ex).getErrCode() : unifiedCode;
                jsonObject.put("code", code);
                jsonObject.put("message", !TextUtils.isEmpty(((ForceCloseException) ex).getMessage()) ? ((ForceCloseException) ex).getMessage() : errMsg);
            } else {
                jsonObject.put("code", unifiedCode);
                jsonObject.put("message", errMsg);
            }
        } catch (Exception e) {
            // A failed put is only printed. The object, possibly incomplete, is still serialised
            // below, so callers always get a string back and never null.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Has two modes, chosen by whether listener is null. With no listener, it sends the request
     * synchronously on the caller's thread and returns data.result, but only when "code" is "1"
     * and "data" contains "result". With a listener, it queues the request on TaskExecutor,
     * returns false at once and reports "true" or "false" through onSuccess. On the non-CPC
     * platform it returns false and never calls the listener.
     */
    public static boolean reqSpeedShieldCheck(Bundle bundle, String fingerPrint, IRequestListener listener) {

        try {
            Log.info(TAG, "reqSpeedShieldCheck start");

            // Missing keys come back as null from Bundle.getString and are passed to
            // getSpeedShieldCheckRequest unchanged; the request builder decides what a null
            // credential means.
            String aid = bundle.getString("aid");
            String ak = bundle.getString("ak");
            String userToken = bundle.getString("userToken");
            String memberId = bundle.getString("memberId");
            String httpDomainName = bundle.getString("httpDomainName");
            String signkey = bundle.getString("signKey");
            Bundle body = new Bundle();
            body.putString("deviceId", DeviceUtils.getDeviceId());
            // A new UUID is generated on every call, so two checks with the same fingerprint still
            // send different bodies; memberId is sent a second time here under the name tenantId.
            body.putString("randomNumber", UUID.randomUUID().toString());
            body.putString("tenantId", memberId);
            body.putString("token", fingerPrint);

            if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
                if (listener == null) {
                    String respContent = ChannelingApiV2Proxy.getProxy().getSpeedShieldCheckRequest(aid, ak, userToken, memberId, httpDomainName, signkey).requestSpeedShieldCheck(body, null);
                    JSONObject jsonObject = new JSONObject(respContent);
                    // optString turns a numeric code into text, so both {"code":1} and
                    // {"code":"1"} pass this test. {"code":0}, or a missing code that reads as "",
                    // falls through to the final return false.
                    if("1".equals(jsonObject.optString("code")) && jsonObject.has("data")) {
                        JSONObject dataJson = jsonObject.optJSONObject("data");
                        if (dataJson != null && dataJson.has("result")) {
                            // optBoolean accepts a JSON boolean or the strings "true"/"false" in
                            // any case; any other value reads as false.
                            return dataJson.optBoolean("result");
                        }
                    }
                } else {
                    // In listener mode both the request construction and the send run on the
                    // executor thread, so nothing here blocks the caller; the HttpCallback below
                    // is where the listener is finally called.
                    TaskExecutor.getInstance().execute(() -> {
                        try {
                            ChannelingApiV2Proxy.getProxy().getSpeedShieldCheckRequest(aid, ak, userToken, memberId, httpDomainName, signkey).requestSpeedShieldCheck(body, new HttpCallback() {
                                @Override
                                public void onResponse(HttpResponse response) {
                                    try {
                                        // This parse does not check "code", and a missing "data"
                                        // object makes dataJson null; the resulting exception
                                        // is turned into onError by the catch below.
                                        JSONObject dataJson = new JSONObject(response.getBodyByteString()).optJSONObject("data");
                                        boolean isSpeedShield = dataJson.optBoolean("result");
                                        // The boolean is sent as the text "true" or "false", so
                                        // the listener has to parse the string to recover the
                                        // result.
                                        listener.onSuccess(Boolean.toString(isSpeedShield));
                                        Log.info(TAG, "reqSpeedShieldCheck result " + isSpeedShield);
                                    } catch (Exception e) {
                                        Log.info(TAG, "reqSpeedShieldCheck result failed" + e.getMessage());
                                        listener.onError("SpeedShieldCheck response failed ");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.info(TAG, "reqSpeedShieldCheck call failed "+e.getMessage());
                            listener.onError(e.getMessage());
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.info(TAG, "reqSpeedShieldCheck error "+e.getMessage());
            if(listener != null) {
                listener.onError(e.getMessage());
            }
        }
        // False is returned for a negative result, a failed parse, a non-"1" code, the non-CPC
        // platform and every listener-mode call alike, so the return value alone can't tell these
        // cases apart.
        return false;
    }

    /**
     * Switches root on when the bundle's "status" is 1 and off for any other value, on the
     * executor thread. On CPC the caller's bundle is modified and sent through the CPC API;
     * otherwise RequestManager.root does the work. An empty response, any exception and every
     * failure are mapped to error 5021309 and reported to ApiTraceReporter.
     */
    public static void reqCloudPhoneRoot(Bundle bundle, IRequestListener requestListener){
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String respContent = "";
                // -1 is only kept if getInt itself throws. A missing "status" key reads as 0,
                // which means "close root" both in the request and in the choice of error text
                // below.
                int status = -1;
                try {
                    status = bundle.getInt("status");
                    if(CloudAppClientInternal.PlatformConfig.sIsCPC){
                        // These puts write into the caller's own bundle. The caller sees isRoot
                        // and deviceId afterwards, and the failure report below sends the changed
                        // bundle. For example, status 1 gives isRoot true and status 0 gives
                        // false.
                        bundle.putBoolean("isRoot", status==1);
                        // deviceId comes from RequestManager's global bundle, not from the caller,
                        // so it overwrites any deviceId the caller put in.
                        bundle.putString("deviceId", RequestManager.getInstance().getBundle().getString("deviceId"));
                        respContent = ChannelingApiV2Proxy.getProxy().getCpcApi().requestRoot(bundle,null);
                    }else{
                        respContent = RequestManager.getInstance().root(ContextHolder.getContext(), status);
                    }

                    if(requestListener != null) {
                        // The empty check lives inside the listener test. With no listener, an
                        // empty response is neither treated as a failure nor reported to the
                        // trace.
                        if(TextUtils.isEmpty(respContent)) {
                            // Throwing an empty ForceCloseException sends the empty-response case
                            // down the same catch path as a real failure; createCallbackErrMessage
                            // then falls back to code 5021309 and the localized text, provided
                            // that exception reports code 0 and an empty message.
                            throw new ForceCloseException("");
                        }
                        requestListener.onSuccess(respContent);
                    }
                } catch(Exception ex) {
                    Log.info(TAG, "reqCloudPhoneRoot error " + ex.getMessage());
                    if(requestListener != null) {
                        // The text depends on the requested direction: status 1 selects the "root
                        // failed" string and anything else the "close root failed" string.
                        // Utils.formatErrorMessage then combines it with 5021309 before it is
                        // wrapped in JSON.
                        String errMsg = ContextHolder.getContext().getString(1 == status ? R.string.streamsdk_dialog_msg_api_root_failed : R.string.streamsdk_dialog_msg_api_close_root_failed);
                        errMsg = Utils.formatErrorMessage(String.valueOf(5021309), errMsg);
                        String callbackMsg = createCallbackErrMessage(ex, 5021309, errMsg);
                        requestListener.onError(callbackMsg);
                    }
                    // Reported on every failure, whether or not a listener is attached, so even
                    // fire-and-forget calls leave a trace record.
                    ApiTraceReporter.getInstance().report(bundle, "root", 5021309L, ex.getMessage());
                }
            }
        });
    }

    /**
     * Synchronous, CPC only. It fetches phone info and writes selected fields back into the
     * caller's bundle. It returns true when the server's start-flow type differs from the bundle's
     * "cloud_type". startFlowBizType 1 maps to "cloudapp", 2 to "cloudgame" and anything else to
     * "cloudphone". So biz type 2 with cloud_type "cloudphone" returns true, while biz type 0 with
     * cloud_type "cloudphone" returns false.
     */
    public static boolean reqCheckPhoneInfo(Bundle bundle) {
        try {
            if(CloudAppClientInternal.PlatformConfig.sIsCPC){
                // The two guajiMode keys are removed before the bundle is copied into the request,
                // so values written by an earlier call are not sent back. On a "1" response they
                // are written again further down.
                if(bundle.containsKey("guajiModeStatus")){
                    bundle.remove("guajiModeStatus");
                }
                if (bundle.containsKey("guajiModePkgName")){
                    bundle.remove("guajiModePkgName");
                }
                // Read before the request. If "cloud_type" is absent, it is null, equals(null)
                // fails, and the method returns true for every successful response.
                String cloudType = bundle.getString("cloud_type");
                Bundle params = new Bundle();
                // The request gets its own copy, so the writes into bundle below change only the
                // caller's bundle, not the parameters already sent.
                params.putAll(bundle);

                String respContent = ChannelingApiV2Proxy.getProxy().getCpcApi().requestPhoneInfo(params,null);
                if(!TextUtils.isEmpty(respContent)) {
                    JSONObject jsonObject = new JSONObject(respContent);
                    if("1".equals(jsonObject.optString("code"))) {
                        JSONObject jsonData = jsonObject.optJSONObject("data");
                        // optInt and optString give 0 and "" for absent fields, so a response
                        // without these keys stores guajiModeStatus 0, guajiModePkgName "" and
                        // shareStatus 0 in the bundle.
                        int guajiModeStatus = jsonData.optInt("guajiModeStatus");
                        int startFlowBizType = jsonData.optInt("startFlowBizType");
                        String startFlowPkg = jsonData.optString("startFlowPkg");
                        jsonData.optInt("startFlowType");
                        int shareStatus =  jsonData.optInt("shareStatus");
                        // The inner try keeps a failure on the optional id fields from skipping
                        // the mode fields written below; such a failure is only logged.
                        try {
                            // Each id key is copied only when present, so an existing deviceId,
                            // instanceId or bindStatus in the caller's bundle survives a response
                            // that leaves it out.
                            if(jsonData.has("deviceId")){
                                bundle.putString("deviceId", jsonData.optString("deviceId"));
                            }
                            if(jsonData.has("instanceId")){
                                bundle.putString("instanceId", jsonData.optString("instanceId"));
                            }
                            if(jsonData.has("bindStatus")){
                                bundle.putInt("bindStatus", jsonData.optInt("bindStatus"));
                            }
                        } catch (Exception e){
                            Log.error(TAG, "reqCheckPhoneInfo, jsonData.has(deviceId) error:"+e.getMessage());
                        }

                        // Written whenever "code" is "1", whether or not the cloud types match, so
                        // the bundle always reflects the latest server response after a successful
                        // call.
                        bundle.putInt("guajiModeStatus", guajiModeStatus);
                        bundle.putString("guajiModePkgName", startFlowPkg);
                        bundle.putInt("shareStatus", shareStatus);
                        Log.info(TAG, "AndyFlow phone/info result:"+jsonData.toString());
                        String startFlowModelType = "cloudphone";
                        if(startFlowBizType == 1) {
                            startFlowModelType = "cloudapp";
                        } else if(startFlowBizType == 2) {
                            startFlowModelType = "cloudgame";
                        }

                        // the start flow belongs to another cloud type than the current one
                        if(!startFlowModelType.equals(cloudType)) {
                            return true;
                        }
                    }
                }
            } else {
                Log.info(TAG, "checkPhoneInfo Not support in SQC");
            }
            // Also reached on the non-CPC platform, an empty response, a code other than "1", or
            // matching cloud types.
            return false;
        } catch (Throwable thrown) {
            // Any Throwable, checked JSONException included, leaves the method as the same object
            // through sneakyThrow, without a throws clause. Callers must be ready for an
            // unchecked-looking escape of checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs on the executor thread. On CPC the caller's bundle is sent as-is, and the response is
     * mapped onto the listener. On SQC a new request bundle is built, with fixed paging values and
     * the member id from RequestManager. A non-200 response becomes the status code joined
     * directly to the error text: a 500 without an error object gives "500" followed by the
     * connect-failed string, with no separator.
     */
    public static void reqInstallBlackList(Bundle clientInfo, IRequestListener requestListener) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if(CloudAppClientInternal.PlatformConfig.sIsCPC) {
                    Log.info(TAG, "pending to reqInstallBlackList ");

                    try {
                        ChannelingApiV2Proxy.getProxy().getCpcApi().requestInstallBlackList(clientInfo, new HttpCallback() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                // With no listener the response is dropped without being read.
                                if(requestListener != null) {
                                    if(response != null) {
                                        if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                            String respContent = response.getBodyByteString();
                                            requestListener.onSuccess(respContent);
                                        } else {
                                            int errorCode = response.getStatusCode();
                                            String errorMsg = "";
                                            if(response.getError() != null) {
                                                errorMsg = response.getError().toString();
                                            } else {
                                                errorMsg = ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                            }

                                            requestListener.onError(errorCode + errorMsg);
                                        }
                                    } else {
                                        requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                                    }
                                }
                            }
                        });
                    } catch(Exception ex) {
                        if(requestListener != null) {
                            requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                        }
                    }
                } else {
                    Bundle bundle = new Bundle();
                    // The SQC side expects different key names: the caller's "clientGroupCode" is
                    // sent as "appGroupCode", and the page size is passed as the string "100", not
                    // as an int.
                    bundle.putString("appGroupCode", clientInfo.getString("clientGroupCode"));
                    bundle.putString("fkMemberId", RequestManager.getInstance().getMemId());
                    bundle.putString("pageSize", "100");
                    SqcHttpApi.reqInstallBlackList(bundle, requestListener);
                }
            }
        });
    }

    /**
     * CPC-only lookup through the open API, run on the executor thread; a 200 response passes its
     * body through unchanged. On the other platform the method only logs and the listener gets no
     * callback.
     */
    public static void reqGetUserIdByPhoneNumber(Bundle clientInfo, IRequestListener requestListener) {
        TaskExecutor.getInstance().execute(() -> {
            if(CloudAppClientInternal.PlatformConfig.sIsCPC) {
                try {
                    ChannelingApiV2Proxy.getProxy().getOpenApi().requestUserIdByPhoneNumber(clientInfo, (HttpResponse response) -> {
                        if (requestListener != null) {
                            if (response != null) {
                                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    requestListener.onSuccess(response.getBodyByteString());
                                } else {
                                    String errMsg = "";
                                    if (response.getError() != null) {
                                        errMsg = response.getError().toString();
                                    } else {
                                        errMsg = ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                    }
                                    // Same error shape as the other plain-string handlers: status
                                    // code followed directly by either the response error text or
                                    // the connect-failed string.
                                    requestListener.onError(response.getStatusCode() + errMsg);
                                }
                            } else {
                                requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                            }
                        }
                    });
                } catch (Exception e) {
                    if(requestListener != null) {
                        requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                    }
                }
            } else {
                Log.info(TAG, "reqGetUserIdByPhoneNumber");
            }
        });
    }

    /**
     * Unlike most methods here, this runs on the caller's thread up to the proxy call; only the
     * callback's timing depends on the proxy. On SQC it delegates to SqcHttpApi with the same
     * arguments.
     */
    public static void reqLogUploadObsUrl(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            ChannelingApiV2Proxy.getProxy().getCpcApi().requestUploadLogTempUrl(clientInfo, new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        // A null response or a status other than 200 throws here and is converted
                        // into the 5021321 error, so the listener still gets a callback.
                        String respContent = response.getBodyByteString();
                        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                            // For a 403 response with body "denied", the message becomes
                            // "403denied". createCallbackErrMessage receives a plain Exception, so
                            // it ignores that message and reports code 5021321 with the formatted
                            // connect-failed text.
                            throw new Exception(response.getStatusCode() + respContent);
                        }
                        if (requestListener != null) {
                            requestListener.onSuccess(respContent);
                        }
                    } catch (Exception ex) {
                        Log.info(TAG, "reqLogUploadObsUrl error " + ex.getMessage());
                        if (requestListener != null) {
                            String errorMsg = ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                            String callbackMsg = createCallbackErrMessage(ex, 5021321, Utils.formatErrorMessage(String.valueOf(5021321), errorMsg));
                            requestListener.onError(callbackMsg);
                        }
                    }
                }
            });
        } else {
            SqcHttpApi.reqLogUploadObsUrl(clientInfo, requestListener);
        }
    }

    /**
     * CPC sends the finish-upload request and maps the result onto the listener as plain strings;
     * SQC delegates with the same arguments. Unlike reqLogUploadObsUrl, errors are not wrapped in
     * JSON and carry no fixed error code.
     */
    public static void reqReortObsLogRecord(Bundle clientInfo, IRequestListener listener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            ChannelingApiV2Proxy.getProxy().getCpcApi().requestFinishUploadLog(clientInfo, new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    // The listener check comes first, so with no listener the response is never
                    // inspected.
                    if (listener != null) {
                        if (response != null) {
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                listener.onSuccess(response.getBodyByteString());
                            } else {
                                String errMsg = "";
                                if (response.getError() != null) {
                                    errMsg = response.getError().toString();
                                } else {
                                    errMsg = ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                }
                                listener.onError(response.getStatusCode() + errMsg);
                            }
                        } else {
                            listener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                        }
                    }
                }
            });
        } else {
            SqcHttpApi.reqReportObsLogRecord(clientInfo, listener);
        }
    }

    /**
     * Requests the user phone's IP and stores it with UserPhoneIpHelper before notifying the
     * listener. A boolean "isPlatformCpc" in clientInfo overrides the global platform flag for
     * this one call, so a caller can force either backend. For example, a clientInfo with
     * isPlatformCpc false goes to SqcHttpApi even when sIsCPC is true.
     */
    public static void reqUserPhoneIp(Bundle clientInfo, IRequestListener requestListener) {
        boolean isCpc = CloudAppClientInternal.PlatformConfig.sIsCPC;
        if(clientInfo != null && clientInfo.containsKey("isPlatformCpc")) {
            isCpc = clientInfo.getBoolean("isPlatformCpc");
        }
        Log.info(TAG, "  to reqUserPhoneIp isCpc " + isCpc);
        if(isCpc) {
            try {
                Bundle newBundle = new Bundle();
                // The copy is used for the request, the IP save and the trace report, so
                // clientInfo itself is never modified by this call.
                newBundle.putAll(clientInfo);
                Log.info(TAG, " reqUserPhoneIp newBundle == " + newBundle);

                ChannelingApiV2Proxy.getProxy().getCpcApi().requestUserPhoneIp(newBundle, new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        try {
                            if(response != null) {
                                if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    String respContent = response.getBodyByteString();
                                    Log.info(TAG, "reqUserPhoneIp onResponse respContent == " + respContent);

                                    JSONObject jsonObject = new JSONObject(respContent);
                                    // Saved before onSuccess is called, so a listener that reads
                                    // the stored IP sees the new value. A response without "data"
                                    // passes null to the helper.
                                    UserPhoneIpHelper.saveUserPhoneIp(newBundle, jsonObject.optJSONObject("data"));

                                    if(requestListener != null) {
                                        requestListener.onSuccess(respContent);
                                    }

                                } else {
                                    int errorCode = response.getStatusCode();
                                    String errorMessage = "";
                                    if(response.getError() != null) {
                                        errorMessage = response.getError().toString();
                                    } else {
                                        errorMessage = ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                    }
                                    if(requestListener != null) {
                                        requestListener.onError(errorCode + errorMessage);
                                    }
                                }
                            } else if(requestListener != null) {
                                requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                            ex.getMessage();
                            int errorCode = response.getStatusCode();
                            String errorMessage;
                            if (response.getError() != null) {
                                errorMessage = response.getError().toString();
                            } else {
                                errorMessage = ex.getMessage();
                            }
                            ApiTraceReporter.getInstance().report(newBundle, "reqUserPhoneIp", errorCode, errorMessage);
                            if(requestListener != null) {
                                requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                            }
                        }
                    }
                });
            } catch(Exception ex) {
                // Failures before any response is sent are traced with status 0, since no HTTP
                // status exists yet.
                ApiTraceReporter.getInstance().report(clientInfo, "reqUserPhoneIp", 0L, ex.getMessage());
                if(requestListener != null) {
                    requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                }
            }
        } else {
            SqcHttpApi.reqUserPhoneIp(clientInfo, requestListener);
        }
    }

    /**
     * Requests a temporary auth token. On a 200 response the listener gets the output of
     * OpenApiResponseParser.parseBody, not the raw body, unlike the other open-API calls here.
     * Errors use "status : text": a 401 with no error object gives "401 : ", and a null response
     * gives an empty string. The outer try wraps both platforms, so a synchronous throw from
     * SqcHttpApi also reaches the listener as connect-failed.
     */
    public static void reqTempAuthToken(Bundle clientInfo, IRequestListener requestListener) {
        try {
            if(CloudAppClientInternal.PlatformConfig.sIsCPC) {
                ChannelingApiV2Proxy.getProxy().getOpenApi().requestTempAuthToken(clientInfo, new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if(response != null) {
                            if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                String bodyContent = OpenApiResponseParser.parseBody(response);

                                if(requestListener != null) {
                                    requestListener.onSuccess(bodyContent);
                                }
                            } else {
                                int errorCode = response.getStatusCode();
                                String errorMessage = "";
                                if(response.getError() != null) {
                                    errorMessage = response.getError().toString();
                                }

                                if(requestListener != null) {
                                    requestListener.onError(errorCode + " : " + errorMessage);
                                }
                            }
                        } else {
                            if(requestListener != null) {
                                requestListener.onError("");
                            }
                        }
                    }
                });
            } else {
                SqcHttpApi.reqTempAuthToken(clientInfo, requestListener);
            }

        } catch(Exception ex) {
            ex.printStackTrace();
            if(requestListener != null) {
                requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
            }
        }
    }

    /**
     * On CPC this only logs and never calls the listener; the SQC side gets the arguments
     * unchanged.
     */
    public static void reqDeviceFreeze(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, " pending todo requestDeviceFreeze ");
        } else {
            SqcHttpApi.reqDeviceFreeze(clientInfo, requestListener);
        }
    }

    /**
     * Both platforms issue a real request; the CPC path logs first and then calls the open API.
     * Errors follow the "status : text" format with an empty text when the response has no error
     * object, and a null response produces onError("").
     */
    public static void reqDeviceRecycle(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, " pending todo reqDeviceRecycle ");

            try {
                ChannelingApiV2Proxy.getProxy().getOpenApi().requestDeviceRecycle(clientInfo, new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if(response != null) {
                            if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                if(requestListener != null) {
                                    requestListener.onSuccess(response.getBodyByteString());
                                }
                            } else {
                                int errorCode = response.getStatusCode();
                                String errorMsg = "";
                                if(response.getError() != null) {
                                    errorMsg = response.getError().toString();
                                }

                                if(requestListener != null) {
                                    requestListener.onError(errorCode + " : " + errorMsg);
                                }
                            }
                        } else {
                            if(requestListener != null) {
                                requestListener.onError("");
                            }
                        }
                    }
                });
            } catch(Exception ex) {
                ex.printStackTrace();
                if(requestListener != null) {
                    requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                }
            }
        } else {
            SqcHttpApi.reqDeviceRecycle(clientInfo, requestListener);
        }
    }

    /**
     * Same response mapping as reqDeviceRecycle, on the caller's thread, through the open API's
     * distribute request. SQC delegates unchanged.
     */
    public static void reqDeviceDistribute(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            try {
                ChannelingApiV2Proxy.getProxy().getOpenApi().requestDeviceDistribute(clientInfo, new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if(response != null) {
                            if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                if(requestListener != null) {
                                    requestListener.onSuccess(response.getBodyByteString());
                                }
                            } else {
                                int errorCode = response.getStatusCode();
                                String errorMsg = "";
                                if(response.getError() != null) {
                                    errorMsg = response.getError().toString();
                                }

                                if(requestListener != null) {
                                    requestListener.onError(errorCode + " : " + errorMsg);
                                }
                            }
                        } else {
                            if(requestListener != null) {
                                requestListener.onError("");
                            }
                        }
                    }
                });
            } catch(Exception ex) {
                ex.printStackTrace();
                if(requestListener != null) {
                    requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                }
            }
        } else {
            SqcHttpApi.reqDeviceDistribute(clientInfo, requestListener);
        }
    }

    /**
     * CPC only logs, so callers on that platform get no callback.
     */
    public static void reqDeviceRenewal(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, "pending  to reqDeviceRenewal ");
        } else {
            SqcHttpApi.reqDeviceRenewal(clientInfo, requestListener);
        }
    }

    /**
     * Lists devices through the open API with the same "status : text" error format; a 200 body
     * goes to onSuccess unparsed.
     */
    public static void reqDeviceList(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            try {
                ChannelingApiV2Proxy.getProxy().getOpenApi().requestDeviceList(clientInfo, new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if(response != null) {
                            if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                if(requestListener != null) {
                                    requestListener.onSuccess(response.getBodyByteString());
                                }
                            } else {
                                int errorCode = response.getStatusCode();
                                String errorMsg = "";
                                if(response.getError() != null) {
                                    errorMsg = response.getError().toString();
                                }

                                if(requestListener != null) {
                                    requestListener.onError(errorCode + " : " + errorMsg);
                                }
                            }
                        } else {
                            if(requestListener != null) {
                                requestListener.onError("");
                            }
                        }
                    }
                });
            } catch(Exception ex) {
                ex.printStackTrace();
                if(requestListener != null) {
                    requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                }
            }
        } else {
            SqcHttpApi.reqDeviceList(clientInfo, requestListener);
        }
    }

    /**
     * Synchronous download of the i18n language config, returning the downloaded content. CPC
     * hands all three arguments to the CPC API, without the envType default applied below. On SQC
     * an empty or null envType becomes "default". Language "en" selects the English URL template
     * and any other value the Chinese one; envType is then substituted into the template with
     * String.format. For example, envType null with language "fr" formats the Chinese template
     * with "default".
     */
    public static String reqDownloadI18LanguageConfig(String envType, String language, Bundle clientInfo) {
        String i18nUrl;
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, " CPC to reqDownloadI18LanguageConfig ");
            return ChannelingApiV2Proxy.getProxy().getCpcApi().downloadI18LanguageConfig(envType, language, clientInfo);
        }

        if(TextUtils.isEmpty(envType)) {
            envType = "default";
        }

        String CONFIG_I18_URL = ContextHolder.getContext().getString(R.string.config_i18n_cn);
        if("en".equals(language)) {
            CONFIG_I18_URL = ContextHolder.getContext().getString(R.string.config_i18n_en);
            // Both branches apply the same format call; only the template string chosen above
            // differs.
            i18nUrl = String.format(CONFIG_I18_URL, envType);

        }  else {
            i18nUrl = String.format(CONFIG_I18_URL, envType);
        }
        Log.info(TAG, "SQC reqDownloadI18LanguageConfig request_path == " + i18nUrl);
        return RequestManager.getInstance().downloadDefaultI18Config(ContextHolder.getContext(), i18nUrl);
    }

    /**
     * Notifies the server of a screenshot through the CPC API; a non-200 response uses the "status
     * : text" format, falling back to the connect-failed text when the response has no error
     * object. SQC delegates unchanged.
     */
    public static void reqNotifyScreenshot(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, " todo reqNotifyScreenshot ");
            try {
                ChannelingApiV2Proxy.getProxy().getCpcApi().requestNotifyScreenshot(clientInfo, new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if(response != null) {
                            if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                if(requestListener != null) {
                                    requestListener.onSuccess(response.getBodyByteString());
                                }
                            } else {
                                int errorCode = response.getStatusCode();
                                String errorMsg = "";
                                if(response.getError() != null) {
                                    errorMsg = response.getError().toString();
                                } else {
                                    errorMsg = ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                }

                                if(requestListener != null) {
                                    requestListener.onError(errorCode + " : " + errorMsg);
                                }
                            }
                        } else if(requestListener != null) {
                            requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                        }
                    }
                });
            } catch(Exception ex) {
                ex.printStackTrace();
                if(requestListener != null) {
                    requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                }
            }
        } else {
            SqcHttpApi.reqNotifyScreenshot(clientInfo, requestListener);
        }
    }

    /**
     * On CPC only logs, with no listener callback; on SQC delegates unchanged.
     */
    public static void reqCaptureScreenshot(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, " pending todo reqCaptureScreenshot ");
        } else {
            SqcHttpApi.reqCaptureScreenshot(clientInfo, requestListener);
        }
    }

    /**
     * Builds the polling parameters from RequestManager's global bundle, not from the caller. The
     * global "token" value is sent under the name "roomPlayerSession". The bundle is filled on
     * both platforms, but only the SQC branch sends it, handing SqcHttpApi the fixed values 10 and
     * 3000L along with the listener.
     */
    public static void reqPollingGetCaptureScreenshotUrl(IRequestListener requestListener) {
        Bundle bundle = RequestManager.getInstance().getBundle();
        Bundle clientInfo = new Bundle();
        clientInfo.putString("traceCode", bundle.getString("traceCode"));
        clientInfo.putString("accessToken", bundle.getString("accessToken"));
        clientInfo.putString("secretKey", bundle.getString("secretKey"));
        clientInfo.putString("userId", bundle.getString("userId"));
        clientInfo.putString("userPhoneId", bundle.getString("userPhoneId"));
        clientInfo.putString("roomPlayerSession", bundle.getString("token"));

        if(CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, " pending todo reqPollingGetCaptureScreenshotUrl ");
        } else {
            SqcHttpApi.pollCaptureScreenshotUrl(clientInfo, requestListener, 10, 3000L);
        }
    }

    /**
     * A null argument falls back to RequestManager's global bundle. The copy is taken on the
     * caller's thread before the task is queued, so later changes to the source bundle do not
     * reach the request. After a response, the result goes to
     * CloudAppClientInternal.handleRebootResult first and then to RebootHelper.
     */
    public static void reqReboot(Bundle bundle) {
        Bundle clientInfo = bundle == null ? RequestManager.getInstance().getBundle() : bundle;
        Bundle reqBundle = new Bundle(clientInfo);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String respContent;
                    if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
                        respContent = ChannelingApiV2Proxy.getProxy().getCpcApi().requestReboot(reqBundle, null);
                    } else {
                        // RequestManager.reboot takes only a context, so on SQC the request
                        // parameters reach it by merging the copy into the global bundle and
                        // updating the secret key from the merged bundle first. Moving these steps
                        // after the reboot call would send the old values.
                        Bundle globalBundle = RequestManager.getInstance().getBundle();
                        if (globalBundle != null) {
                            globalBundle.putAll(reqBundle);
                            Utils.setSecretKey(globalBundle.getString("secretKey"));
                        }
                        respContent = RequestManager.getInstance().reboot(ContextHolder.getContext());
                    }
                    CloudAppClientInternal.handleRebootResult(respContent);
                    // RebootHelper gets the global bundle, which on SQC already contains the
                    // merged request values.
                    RebootHelper.getInstance().onRebootResult(RequestManager.getInstance().getBundle(), respContent);
                    // The trace is reported with 5021310 on success too, with the response content
                    // as the message, so every reboot attempt leaves one record.
                    ApiTraceReporter.getInstance().report(reqBundle, "reboot", 5021310L, respContent);
                } catch (Exception ex) {
                    Log.info(TAG, "reqReboot error" + ex.getMessage());
                    ApiTraceReporter.getInstance().report(reqBundle, "reboot", 5021310L, ex.getMessage());
                }
            }
        });
    }

    /**
     * Fire-and-forget on the executor thread: CPC sends the caller's bundle, SQC asks
     * RequestManager to record the codec from its own state, and exceptions are only printed.
     */
    public static void reqRecordCodec(Bundle bundle) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
                        Log.info(TAG, " to reqRecordCodec ");
                        ChannelingApiV2Proxy.getProxy().getCpcApi().recordCodec(bundle);
                    } else {
                        RequestManager.getInstance().recordNewCodec(ContextHolder.getContext());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * CPC only logs; SQC delegates unchanged.
     */
    public static void reqRoomRightGrant(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, "pending  to reqRoomRightGrant ");
        } else {
            SqcHttpApi.reqRoomRightGrant(clientInfo, requestListener);
        }
    }

    /**
     * CPC only logs; SQC delegates unchanged.
     */
    public static void reqRoomRightRefresh(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, "pending  to reqRoomRightRefresh ");
        } else {
            SqcHttpApi.reqRoomRightRefresh(clientInfo, requestListener);
        }
    }

    /**
     * Queries the latest fix version on the executor thread, CPC only; SQC just logs. A non-200
     * response reports the status joined directly to the error or connect-failed text.
     */
    public static void reqSdkLatestFixVersion(Bundle clientInfo, IRequestListener requestListener) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
                    Log.info(TAG, "  to reqSdkLatestFixVersion ");
                    try {
                        ChannelingApiV2Proxy.getProxy().getOpenApi().requestSdkLatestFixVersion(clientInfo, new HttpCallback() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                if (requestListener != null) {
                                    if (response != null) {
                                        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                            requestListener.onSuccess(response.getBodyByteString());
                                        } else {
                                            int errorCode = response.getStatusCode();
                                            String errorMsg = "";
                                            if (response.getError() != null) {
                                                errorMsg = response.getError().toString();
                                            } else {
                                                errorMsg = ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                            }
                                            requestListener.onError(errorCode + errorMsg);
                                        }
                                    } else {
                                        requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        if (requestListener != null) {
                            requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                        }
                    }
                } else {
                    Log.info(TAG, "reqSdkLatestFixVersion");
                }
            }
        });
    }

    /**
     * CPC-only registration through the open API; a call on the other platform returns without
     * logging or calling the listener. Failures while starting the request pass the raw exception
     * message, possibly null, to onError, unlike most siblings, which send the connect-failed
     * string.
     */
    public static void reqRegisterUserId(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, "  to reqRegisterUserId ");
            try {
                ChannelingApiV2Proxy.getProxy().getOpenApi().requestRegisterUser(clientInfo, new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // Non-CPC requests do nothing at all, not even a log line.
                        if(response != null) {
                            if(requestListener != null) {
                                // The listener check sits inside the non-null branch, so with no
                                // listener a response is ignored without being read.
                                if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    String bodyContent = response.getBodyByteString();
                                    requestListener.onSuccess(bodyContent);
                                } else {
                                    int errorCode = response.getStatusCode();
                                    String errorMessage = "";
                                    if(response.getError() != null) {
                                        errorMessage = response.getError().toString();
                                    } else {
                                        errorMessage = ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                    }
                                    requestListener.onError(errorCode + errorMessage);
                                }
                            }
                        } else if(requestListener != null) {
                            requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                        }
                    }
                });
            } catch(Exception ex) {
                ex.printStackTrace();
                if(requestListener != null) {
                    requestListener.onError(ex.getMessage());
                }
            }
        }
    }

    /**
     * Fetches the system announcement. On success the listener gets only the "data" object, with a
     * warnType added: labelType 2 becomes warnType 1 and labelType 5 becomes warnType 2, while any
     * other labelType leaves the object unchanged. For example, {"labelType":5} is delivered as
     * {"labelType":5,"warnType":2}.
     */
    public static void reqSystemAnnocument(Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, "  to reqSystemAnnocument ");
            try {
                ChannelingApiV2Proxy.getProxy().getCpcApi().requestSystemAnnouncement(clientInfo, new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // Stays empty unless a ForceCloseException is caught, so failures of any
                        // other kind, such as a missing "data" key, reach the listener as
                        // onError("").
                        String str = "";
                        try {
                            // Run before the body is parsed, so a response the checker rejects
                            // skips the parsing and goes straight to the catch.
                            CpcResponseChecker.check(response);

                            String respContent = response.getBodyByteString();
                            JSONObject jsonObject = new JSONObject(respContent);
                            // getJSONObject throws when "data" is missing or not an object, unlike
                            // the optJSONObject used elsewhere here.
                            JSONObject jsonData = jsonObject.getJSONObject("data");

                            if (jsonData != null && jsonData.has("labelType")) {
                                int labelType = jsonData.getInt("labelType");
                                if (labelType == 2) {
                                    jsonData.put("warnType", 1);
                                } else if (labelType == 5) {
                                    jsonData.put("warnType", 2);
                                }
                            }

                            if (requestListener != null) {
                                requestListener.onSuccess(jsonData.toString());
                            }
                        } catch (Exception ex) {
                            // A ForceCloseException becomes a JSON error marked "isBlock": true,
                            // with the exception's own code and message, so the listener can tell
                            // a blocking result from an ordinary failure.
                            if (ex instanceof ForceCloseException) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("isBlock", true);
                                    jsonObject.put("code", ((ForceCloseException) ex).getErrCode());
                                    jsonObject.put("message", ((ForceCloseException) ex).getErrMsg());
                                    str = jsonObject.toString();
                                } catch (Exception e) {
                                    // If building the block JSON fails, the listener gets that
                                    // exception's message in place of the JSON string.
                                    str = e.getMessage();
                                }
                            }

                            if (requestListener != null) {
                                requestListener.onError(str);
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                if(requestListener != null) {
                    requestListener.onError(ex.getMessage());
                }
            }
        } else {
            SqcHttpApi.reqSystemAnnouncement(clientInfo, requestListener);
        }
    }

    /**
     * Reports the SDK fix install result through the open API on the executor thread, CPC only;
     * SQC only logs. The response mapping matches reqSdkLatestFixVersion.
     */
    public static void reqReportSdkInstallFixResult(Bundle clientInfo, IRequestListener requestListener) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
                    Log.info(TAG, "  to reqReportSDKInstallResult ");
                    try {
                        ChannelingApiV2Proxy.getProxy().getOpenApi().reportSdkInstallFixResult(clientInfo, new HttpCallback() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                if (requestListener != null) {
                                    if (response != null) {
                                        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                            String bodyContent = response.getBodyByteString();
                                            requestListener.onSuccess(bodyContent);
                                        } else {
                                            int errorCode = response.getStatusCode();
                                            String errorMessage = "";
                                            if (response.getError() != null) {
                                                errorMessage = response.getError().toString();
                                            } else {
                                                errorMessage = ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                            }
                                            requestListener.onError(errorCode + errorMessage);
                                        }
                                    } else {
                                        requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        if (requestListener != null) {
                            requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                        }
                    }
                } else {
                    Log.info(TAG, "reqReportSDKInstallResult");
                }
            }
        });
    }

    /**
     * CPC passes the share API type through to the CPC API and maps the result as plain strings;
     * SQC delegates with the same three arguments.
     */
    public static void reqCloudShareApi(CloudShareApiType apiType, Bundle clientInfo, IRequestListener requestListener) {
        if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
            Log.info(TAG, "pending  to reqCloudShareApi ");
            try {
                ChannelingApiV2Proxy.getProxy().getCpcApi().requestCloudShareApi(apiType, clientInfo, new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // The branch order matters: success needs both a response and status 200,
                        // a null response gets the connect-failed text, and only then is the
                        // status read for the error message.
                        if(response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            if (requestListener != null) {
                                requestListener.onSuccess(response.getBodyByteString());
                            }
                        } else if(response == null) {
                            if(requestListener != null) {
                                requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                            }
                        } else {
                            int errorCode = response.getStatusCode();
                            String errorMessage = response.getError() != null ? response.getError().toString() : ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                            if(requestListener != null) {
                                requestListener.onError(errorCode + errorMessage);
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                Log.info(TAG, "reqCloudShareApi error " + ex.getMessage());
                if(requestListener != null) {
                    requestListener.onError(ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                }
            }
        } else {
            SqcHttpApi.reqCloudShareApi(apiType, clientInfo, requestListener);
        }
    }

    /**
     * CPC-only in practice. On the other platform respContent stays "", so a listener always gets
     * the error path: 5021311 with the classify-failed text. On CPC the request is sent
     * synchronously on the executor thread. Without a listener, an empty result is not an error
     * and nothing is reported to the trace.
     */
    public static void reqSwitchCloudPhoneClassify(Bundle bundle, IRequestListener requestListener){
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    String respContent = "";
                    if(CloudAppClientInternal.PlatformConfig.sIsCPC) {
                        respContent = ChannelingApiV2Proxy.getProxy().getCpcApi().requestSwitchCloudPhoneClassify(bundle, null);
                    }

                    if(requestListener != null) {
                        if(TextUtils.isEmpty(respContent)) {
                            // An empty response is turned into a failure so that the listener gets
                            // the JSON error from the catch below, not an empty success.
                            throw new ForceCloseException("");
                        }
                        requestListener.onSuccess(respContent);
                    }
                }catch (Exception ex){
                    Log.info(TAG, "req cloudPhoneClassify error " + ex.getMessage());
                    if(requestListener != null) {
                        String errMsg = ContextHolder.getContext().getString(R.string.streamsdk_dialog_msg_api_switch_cloud_phone_classify_failed);
                        errMsg = Utils.formatErrorMessage(String.valueOf(5021311), errMsg);
                        String callbackMsg = createCallbackErrMessage(ex, 5021311,errMsg);
                        requestListener.onError(callbackMsg);
                    }
                    // Reported on every failure, with or without a listener.
                    ApiTraceReporter.getInstance().report(bundle, "cloudPhoneClassify", 5021311L, ex.getMessage());
                }
            }
        });
    }

    /**
     * CPC-only fetch on the executor thread; SQC only logs. The response is checked with
     * CpcResponseChecker, and any failure, whether during the request or in the check, is sent as
     * createCallbackErrMessage JSON under 5021316.
     */
    public static void reqGetCloudPhoneClassify(Bundle bundle, IRequestListener requestListener){
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if(CloudAppClientInternal.PlatformConfig.sIsCPC){
                    try{
                        ChannelingApiV2Proxy.getProxy().getCpcApi().requestCloudPhoneClassify(bundle, new HttpCallback() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                try {
                                    // Everything sits inside the listener check, so with no
                                    // listener the response is neither checked nor read.
                                    if(requestListener != null) {
                                        CpcResponseChecker.check(response);
                                        String respContent = response.getBodyByteString();
                                        requestListener.onSuccess(respContent);
                                    }
                                }catch (Exception ex){
                                    Log.info(TAG, "reqGetCloudPhoneClassify error " + ex.getMessage());
                                    if(requestListener != null) {
                                        String errorMsg = ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                        String callbackMsg = createCallbackErrMessage(ex, 5021316, Utils.formatErrorMessage(String.valueOf(5021316), errorMsg));
                                        requestListener.onError(callbackMsg);
                                    }
                                }
                            }
                        });
                    }catch (Exception ex){
                        if(requestListener != null) {
                            String errorMsg = ContextHolder.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                            String callbackMsg = createCallbackErrMessage(ex, 5021316, Utils.formatErrorMessage(String.valueOf(5021316), errorMsg));
                            requestListener.onError(callbackMsg);
                        }
                    }
                }else{
                    Log.info(TAG, "not cpc for reqGetCloudPhoneClassify ");
                }
            }
        });
    }

    /**
     * Does nothing while mIsUserOnboardHttpApi is set. Otherwise the renewal is queued on the
     * executor thread: CPC sends the bundle and only logs a 200 response, SQC renews through
     * RequestManager using its own state. No result reaches the caller on either platform, and
     * non-200 responses and exceptions produce no callback.
     */
    public static void renewalClientToken(Bundle bundle) {
        if (mIsUserOnboardHttpApi) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
                    Log.info(TAG, "pending  to renewalClientToken ");
                    try {
                        ChannelingApiV2Proxy.getProxy().getCpcApi().requestClientTokenRenewal(bundle, new HttpCallback() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                if(response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    // The body is read and discarded; only the success log
                                    // remains.
                                    response.getBodyByteString();
                                    Log.info(TAG, "renewalClientToken success");
                                }
                            }
                        });
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    RequestManager.getInstance().renewalToken(ContextHolder.getContext());
                }
            }
        });
    }

    /**
     * Synchronous, CPC only. It requests backup domain info and walks "data.domainInfoList" in
     * order, returning the first non-empty "endpointDomain" that HttpDomainHelper reports as
     * resolvable. Each non-empty domain that fails the check is traced with code 1 and logged
     * before the next entry is tried. For example, with entries [a (unresolvable), b
     * (resolvable)], one report is made for a and b is returned.
     */
    public static String reqGetUserWorkerDomainByBakTopDomainName(Bundle bundle) {
        try {
            if (CloudAppClientInternal.PlatformConfig.sIsCPC) {
                String respContent = ChannelingApiV2Proxy.getProxy().getOpenApi().requestBakTopDomain(bundle, null);
                if (!TextUtils.isEmpty(respContent)) {
                    JSONObject jsonObject = new JSONObject(respContent);
                    if (jsonObject.has("data")) {
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        if (dataObject != null) {
                            JSONArray domainInfoArray = dataObject.optJSONArray("domainInfoList");
                            if (domainInfoArray != null) {
                                int jsIdx = 0;
                                int jsLength = domainInfoArray.length();
                                while (jsLength > 0 && jsIdx < jsLength) {
                                    JSONObject domainInfoJson = domainInfoArray.optJSONObject(jsIdx);
                                    // Entries that are not objects, or that lack "endpointDomain",
                                    // are skipped without a trace record.
                                    if (domainInfoJson != null && domainInfoJson.has("endpointDomain")) {
                                        String endpointDomain = domainInfoJson.optString("endpointDomain");
                                        if (!TextUtils.isEmpty(endpointDomain)) {
                                            if (HttpDomainHelper.getInstance().isDomainResolvable(endpointDomain)) {
                                                return endpointDomain;
                                            }
                                            ApiTraceReporter.getInstance().report(bundle, "reqGetUserWorkerDomainByBakTopDomainName", 1L, "endpointDomain is not resolvable " + endpointDomain);
                                            Log.info(TAG, "reqGetUserWorkerDomainByBakTopDomainName, endpointDomain is not resolvable: " + endpointDomain);
                                        }
                                    }
                                    jsIdx++;
                                }
                            }
                        }
                    }
                }
            }
            // "" means no usable domain: non-CPC, an empty response, no list, or no resolvable
            // entry.
            return "";
        } catch (Throwable thrown) {
            // As in reqCheckPhoneInfo, checked JSON exceptions escape unchanged without a throws
            // clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns immediately while mIsUserOnboardHttpApi is set. Otherwise SdkConfigLoader always
     * runs with an empty bundle, and on SQC an init-config request is also sent with an empty
     * bundle and no listener, so its outcome is not reported back here.
     */
    public static void reqSdkInitConfig() {
        if (mIsUserOnboardHttpApi) {
            return;
        }
        SdkConfigLoader.loadConfig(new Bundle());
        if (!CloudAppClientInternal.PlatformConfig.sIsCPC) {
            SqcHttpApi.reqSdkInitConfig(new Bundle(), null);
        }
    }

    /**
     * Reads the flag that reqSdkInitConfig and renewalClientToken check before doing any work.
     */
    public static boolean isUserOnboardHttpApi () {
        return mIsUserOnboardHttpApi;
    }

    /**
     * Sets that same flag; true stops both config loading and token renewal for all later calls
     * until it is set back.
     */
    public static void setUseHttpApi(boolean value) {
        mIsUserOnboardHttpApi = value;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, and the erased cast does no check
        // at run time, so the original Throwable object is thrown unchanged. Declaring a
        // RuntimeException return lets callers write "throw sneakyThrow(t)", so the compiler
        // treats the call as never completing normally.
        throw (T) thrown;
    }
}
