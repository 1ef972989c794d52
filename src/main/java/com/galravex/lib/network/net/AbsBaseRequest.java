package com.galravex.lib.network.net;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galravex.lib.GMSDKUtil;
import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.bean.InitParameter;
import com.galravex.lib.bean.StatisticsParameter;
import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.net.bean.ResponseBean;
import com.galravex.lib.network.net.domain.DomainConfig;
import com.galravex.lib.util.deviceutils.GMAppVersionUtils;
import com.urlhttp.FormBody;
import com.urlhttp.HttpUtil;
import com.urlhttp.JsonBody;
import com.urlhttp.Request;
import com.urlhttp.RequestBody;
import com.urlhttp.Response;
import com.urlhttp.json.JsonConverter;
import com.urlhttp.json.TypeReference;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of every core-library request, the same design as the cloud phone's
 * com.galravex.cloudphone.base.network.AbsBaseRequest: a subclass gives the base URL (from
 * getCurrentDomainConfig()) and the path; the answer is parsed into the CallBack's type and a
 * ResponseBean is routed by its business code.
 * - send(Post|PostJson)Request go to the SDK's servers: the params get appid, channel, sdk_ver and
 *   timestamp, and the X-Appid/X-Sign headers (HttpRequestHelper.sign with the app's key).
 * - send(AliYun|TxCloud)PostRequest upload log records to the app's cloud log service with the
 *   credentials of its StatisticsParameter: a JSON body {"__logs__": [record, ...]}, the STS token
 *   header and an Authorization of the key id and the Base64 HMAC-SHA1 of the body by the secret.
 */
public abstract class AbsBaseRequest {
    public static final String TAG = "GMSDK";
    /**
     * Negative codes cannot clash with HTTP statuses: -1 is a transport failure with no status, -2
     * an unparsable body.
     */
    private static final int DEFEAT_CODE_REQUEST_ERROR = -1;
    private static final int DEFEAT_CODE_DATA_ERROR = -2;
    /** HTTP 401, as the log services answer an expired token: callers refresh the credentials. */
    private static final int DEFEAT_CODE_NO_CREDENTIALS = 401;
    private static final TypeReference<ResponseBean<Object>> PLAIN = new TypeReference<ResponseBean<Object>>() {
    };

    /**
     * Extends TypeReference so that JsonConverter can read the generic type M of the subclass; a
     * raw subclass gets a ResponseBean.
     */
    public static class CallBack<M> extends TypeReference<M> {
        /**
         * Both defaults do nothing, so a subclass overrides only the outcome it cares about.
         */
        public void onRequestSuccess(M result) {
        }

        public void onRequestDefeat(ResponseBean result) {
        }
    }

    private final String mAppId;
    private CallBack mCallBack;

    public AbsBaseRequest() {
        // No app id means every lookup uses the main app.
        this(null);
    }

    /** A request on behalf of appId; null means the main app. */
    public AbsBaseRequest(String appId) {
        mAppId = appId;
    }

    public AbsBaseRequest setCallBack(CallBack callBack) {
        mCallBack = callBack;
        return this;
    }

    public abstract String setBaseUrl();

    public abstract String setUrl();

    protected String appId() {
        // An empty id falls back as null does. MAIN_APP_ID is read on each call, so a request
        // created before init uses the id set later.
        return TextUtils.isEmpty(mAppId) ? SDKConstant.INSTANCE.getMAIN_APP_ID() : mAppId;
    }

    public DomainConfig getCurrentDomainConfig() {
        return GMSDKUtil.INSTANCE.getDomainConfig(appId());
    }

    /*SDK servers*/
    public void sendPostRequest() {
        sendPostRequest(null);
    }

    public void sendPostRequest(Map<String, ?> params) {
        sendToSdk(new FormBody.Builder().addParameter(commonParams(params)).build());
    }

    public void sendPostJsonRequest(Map<String, ?> params) {
        sendToSdk(new JsonBody.Builder().addParameter(commonParams(params)).build());
    }

    /**
     * Caller params go in first, so appid, channel, sdk_ver and timestamp overwrite caller keys of
     * the same names.
     */
    private Map<String, Object> commonParams(Map<String, ?> params) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (params != null) {
            map.putAll(params);
        }
        map.put("appid", appId());
        InitParameter init = GMSDKUtil.getInitParameter(appId());
        // The channel key is left out, not sent empty, when the app has no init entry or no
        // channel.
        if (init != null && !TextUtils.isEmpty(init.getChannel())) {
            map.put("channel", init.getChannel());
        }
        map.put("sdk_ver", GMSDKUtil.INSTANCE.getSDKVersionName());
        // Seconds, e.g. 1700000000123 ms gives 1700000000.
        map.put("timestamp", System.currentTimeMillis() / 1000);
        return map;
    }

    private void sendToSdk(RequestBody body) {
        InitParameter init = GMSDKUtil.getInitParameter(appId());
        // The sign covers body.content, the exact bytes posted. An app without an init entry is
        // signed with an empty key string.
        Request.Builder request = new Request.Builder().url(setBaseUrl() + setUrl())
                .addHeader("X-Appid", appId())
                .addHeader("X-Sign", HttpRequestHelper.sign(body.content, init == null ? "" : init.getAppKey()))
                .post(body);
        // The CallBack is read now; one set after this call does not get this answer.
        HttpRequestHelper.send(request, transport());
    }

    /*log services*/
    public void sendAliYunPostRequest(Map<String, ?> params) {
        // The map form adds the common fields; the list form posts the records unchanged.
        sendAliYunPostRequest(params, true, appId());
    }

    public void sendAliYunPostRequest(List<String> records) {
        sendLogs(StatisticsParameter.Platform.ALI, records, appId());
    }

    /** withCommon adds the device, network, versions and channel to the record. */
    public void sendAliYunPostRequest(Map<String, ?> params, boolean withCommon, String appId) {
        sendLogs(StatisticsParameter.Platform.ALI, record(params, withCommon, appId), appId);
    }

    public void sendTxCloudPostRequest(Map<String, ?> params) {
        sendTxCloudPostRequest(params, true, appId());
    }

    public void sendTxCloudPostRequest(List<String> records) {
        sendLogs(StatisticsParameter.Platform.TENCENT, records, appId());
    }

    public void sendTxCloudPostRequest(Map<String, ?> params, boolean withCommon, String appId) {
        sendLogs(StatisticsParameter.Platform.TENCENT, record(params, withCommon, appId), appId);
    }

    private List<String> record(Map<String, ?> params, boolean withCommon, String appId) {
        // params must not be null. Common fields overwrite caller keys of the same names.
        Map<String, Object> map = new LinkedHashMap<>(params);
        if (withCommon) {
            map.put("device", DeviceInfoConstant.getDeviceInfo());
            map.put("net_type", DeviceInfoConstant.NETWORK_TYPE);
            map.put("sdk_ver", GMSDKUtil.INSTANCE.getSDKVersionName());
            map.put("app_ver", GMAppVersionUtils.getVersionName(SDKContextHolder.getApplicationContext()));
            InitParameter init = GMSDKUtil.getInitParameter(appId);
            if (init != null && !TextUtils.isEmpty(init.getChannel())) {
                map.put("channel", init.getChannel());
            }
        }
        // One map always becomes exactly one record.
        return Collections.singletonList(JsonConverter.objectToJson(map));
    }

    private void sendLogs(StatisticsParameter.Platform platform, List<String> records, String appId) {
        StatisticsParameter sp = GMSDKUtil.INSTANCE.getStatisticParameter(appId);
        // Missing credentials or a missing base URL are reported as 401, like an expired token, so
        // callers take the same refresh path; nothing is sent.
        if (sp == null || TextUtils.isEmpty(setBaseUrl())) {
            defeat(mCallBack, DEFEAT_CODE_NO_CREDENTIALS, "no upload credentials");
            return;
        }
        boolean ali = platform == StatisticsParameter.Platform.ALI;
        // Records are joined raw, so each must already be a JSON value, e.g.
        // ["{\"a\":1}","{\"b\":2}"] gives {"__logs__":[{"a":1},{"b":2}]}.
        byte[] body = ("{\"__logs__\":[" + TextUtils.join(",", records) + "]}").getBytes(StandardCharsets.UTF_8);
        String keyId = ali ? sp.getAliYunAccessKeyId() : sp.getTencentSecretId();
        String secret = ali ? sp.getAliYunAccessKeySecret() : sp.getTencentSecretKey();
        Request.Builder request = new Request.Builder().url(setBaseUrl() + setUrl())
                .addHeader(ali ? "x-acs-security-token" : "X-Cls-Token", ali ? sp.getAliYunSecurityToken() : sp.getTencentToken())
                .addHeader("Authorization", (ali ? "LOG " : "CLS ") + keyId + ":" + hmacSha1(secret, body))
                .post(new RequestBody("application/json", body, null));
        HttpRequestHelper.send(request, transport());
    }

    private static String hmacSha1(String secret, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // A null secret becomes the text "null". Any failure here throws IllegalStateException
            // on the caller's thread before anything is sent.
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // NO_WRAP keeps the digest on one line, as a header value needs.
            return Base64.encodeToString(mac.doFinal(body), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /*answers*/

    /** A defeat bean with a code and a message and no data. */
    @SuppressWarnings("unchecked")
    private static void defeat(CallBack callBack, int code, String msg) {
        if (callBack == null) {
            return;
        }
        ResponseBean<Object> bean = new ResponseBean<>();
        bean.setCode(code);
        bean.setMsg(msg);
        callBack.onRequestDefeat(bean);
    }

    /** The server's message in an error body, else the given text. */
    private static String message(String body, String orElse) {
        try {
            // Error bodies in ResponseBean form yield the server's msg.
            ResponseBean<Object> bean = JsonConverter.jsonToObject(body, PLAIN);
            if (bean != null && !TextUtils.isEmpty(bean.getMsg())) {
                return bean.getMsg();
            }
        } catch (RuntimeException ignored) {
            // not JSON
        }
        return orElse;
    }

    /**
     * Null when no CallBack is set (the answer is dropped); the CallBack set at send time gets it,
     * on the main thread.
     */
    @SuppressWarnings("unchecked")
    private com.urlhttp.CallBack transport() {
        // Captured so that a later setCallBack does not redirect an answer already in flight.
        final CallBack callBack = mCallBack;
        if (callBack == null) {
            return null;
        }
        return new com.urlhttp.CallBack() {
            @Override
            public void onFailure(int code, String errMsg, Throwable throwable) {
                Log.w(TAG, "request failed: " + code + " " + errMsg);
                // Code 0 means no HTTP status and is reported as -1. errMsg may hold the error
                // body, so its msg is preferred.
                defeat(callBack, code == 0 ? DEFEAT_CODE_REQUEST_ERROR : code, message(errMsg, "请求失败"));
            }

            @Override
            public void onResponse(Response response) {
                // An empty body is a success that carries only the HTTP status.
                if (TextUtils.isEmpty(response.body)) {
                    ResponseBean<Object> bean = new ResponseBean<>();
                    bean.setCode(response.code);
                    callBack.onRequestSuccess(bean);
                    return;
                }
                Object result;
                try {
                    // A raw CallBack has no type and gets a ResponseBean.
                    result = callBack.getType() == null ? JsonConverter.jsonToObject(response.body, PLAIN)
                            : JsonConverter.jsonToObject(response.body, callBack);
                } catch (RuntimeException e) {
                    Log.w(TAG, "bad answer from " + response.request.url + ": " + e);
                    defeat(callBack, DEFEAT_CODE_DATA_ERROR, "数据异常");
                    return;
                }
                // Only ResponseBean results are checked for a business code; any other parsed type
                // always goes to onRequestSuccess.
                if (result instanceof ResponseBean && !HttpUtil.isSucceedRequestWithCode(((ResponseBean) result).getCode())) {
                    callBack.onRequestDefeat((ResponseBean) result);
                } else {
                    callBack.onRequestSuccess(result);
                }
            }
        };
    }
}
