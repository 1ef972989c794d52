/*
 * Base class for SDK HTTP calls, where each subclass supplies a base URL and path. Most send
 * methods stamp the caller's map with a seconds timestamp, have HttpRequestHelper sign and usually
 * encrypt it, merge common and caller headers, and enqueue the request on the shared client.
 * Replies come back through an adapter built per request. The adapter runs the body through an
 * overridable decrypt hook, parses it into the callback's generic type and routes it to
 * onRequestSuccess or onRequestDefeat. Call setCallBack before any send call, because the adapter
 * captures the callback at send time.
 */
package com.galravex.cloudphone.base.network;

import android.text.TextUtils;

import com.urlhttp.HttpUtil;
import com.urlhttp.Response;
import com.urlhttp.json.JsonConverter;
import com.urlhttp.json.TypeReference;
import com.galravex.cloudphone.bean.SDKLoginResultBean;
import com.galravex.lib.network.net.bean.ResponseBean;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.cloudphone.support.Logger;
import app.cloudphone.support.SdkSession;

public abstract class AbsBaseRequest {

    public static final String TAG = "SDKCloudPhone";

    private boolean decodeData = true;

    /**
     * Extends TypeReference so the callback object itself carries the type M that the JSON reply
     * is parsed into. Both handlers do nothing unless overridden.
     */
    public static class CallBack<M> extends TypeReference<M> {
        public void onRequestSuccess(M result) {

        }

        public void onRequestDefeat(ResponseBean result) {
        }
    }

    /**
     * Read only when a request is sent, so replacing it later does not affect requests already
     * enqueued.
     */
    private CallBack mCallBack;
    private final HttpRequestHelper mHttpRequestHelper = new HttpRequestHelper();

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    public abstract String setBaseUrl();

    public abstract String setUrl();

    /**
     * Defaults to null. Only the raw senders (JSON three, file POST, PUT JSON) use these headers,
     * and those senders get no common headers.
     */
    public Map<String, String> addRequestHeaders(){
        return null;
    }

    /**
     * Built fresh on each call so caller headers can be merged into it. The token header is added
     * only once a login result exists, and it is an empty string when the stored token is null.
     */
    private Map<String, String> getCommonHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-Appid", SdkSession.appId);
        headers.put("sdk-version", "3.0.5");
        SDKLoginResultBean loginResult = SdkSession.loginResult;
        if (loginResult != null) {
            headers.put("X-token", loginResult.getToken() == null ? "" : loginResult.getToken());
        }

        return headers;
    }

    /**
     * Plain concatenation, so the separator between base URL and path must come from one of the
     * two overrides.
     */
    private String url() {
        return setBaseUrl() + setUrl();
    }

    /*POST*/
    public void sendPostRequest(Map<String, Object> params) {
        // An empty path aborts silently, with no request and no callback. The caller's map must be
        // non-null and mutable, because the timestamp and later the sign are written into it. The
        // timestamp is in seconds, so 12,345 ms becomes 12.
        if (TextUtils.isEmpty(setUrl())) return;
        params.put("timestamp", System.currentTimeMillis() / 1000);

        Logger.d("SDKCloudPhone", "加密前参数->" + params);
        // Returns a new map holding only the encrypted payload, not the original keys.
        Map<String, Object> map = mHttpRequestHelper.onHandleParams(params);
        mHttpRequestHelper.sendPostRequest(url(), newURLHttpCallBack(), map, getCommonHeaders());
    }

    public void sendPostRequest(Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(setUrl())) return;
        params.put("timestamp", System.currentTimeMillis() / 1000);
        Map<String, Object> map = mHttpRequestHelper.onHandleParams(params);
        Map<String, String> header = getCommonHeaders();
        // Caller headers are applied last, so a caller value replaces a common header with the
        // same name.
        if (headers != null && !headers.isEmpty()) {
            header.putAll(headers);
        }
        mHttpRequestHelper.sendPostRequest(url(), newURLHttpCallBack(), map, header);
    }

    public void sendPostJsonThreeRequest(Map<String, Object> params) {
        // Params go out exactly as given, with no timestamp, sign, encryption or common headers,
        // and with no empty-path check in this class.
        mHttpRequestHelper.sendPostJsonRequest(url(), newURLHttpCallBack(), mHttpRequestHelper.addParams3(params), addRequestHeaders());
    }

    public void sendPostJsonRequest(Map<String, Object> params) {
        if (TextUtils.isEmpty(setUrl())) return;
        params.put("timestamp", System.currentTimeMillis() / 1000);
        Map<String, Object> map = mHttpRequestHelper.onHandleParams(params);
        mHttpRequestHelper.sendPostJsonRequest(url(), newURLHttpCallBack(), map, getCommonHeaders());
    }

    public void sendPostJsonRequest(Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(setUrl())) return;
        params.put("timestamp", System.currentTimeMillis() / 1000);
        Map<String, Object> map = mHttpRequestHelper.onHandleParams(params);
        Map<String, String> header = getCommonHeaders();
        if (headers != null && !headers.isEmpty()) {
            header.putAll(headers);
        }
        mHttpRequestHelper.sendPostJsonRequest(url(), newURLHttpCallBack(), map, header);
    }

    public void sendPostJsonRequestWithoutRSA(Map<String, Object> params) {
        if (TextUtils.isEmpty(setUrl())) return;
        params.put("timestamp", System.currentTimeMillis() / 1000);
        // Signs the params but sends every key in plain JSON instead of one encrypted field.
        Map<String, Object> map = mHttpRequestHelper.onHandleParamsWithoutRSA(params);
        mHttpRequestHelper.sendPostJsonRequest(url(), newURLHttpCallBack(), map, getCommonHeaders());
    }

    /*FILE*/
    public void sendAliYunFilePostRequest(Map<String, Object> params, File file) {
        // Sends params untouched, with the file under the form key "file". The helper drops the
        // call without a callback if params is empty or file is null.
        mHttpRequestHelper.sendPostFileRequest(url(), newURLHttpCallBack(), params, "file", file, addRequestHeaders());
    }

    public void sendAliYunFilePutRequest(File file) {
        if (TextUtils.isEmpty(setUrl())) return;
        mHttpRequestHelper.sendPutFileRequest(url(), file, newURLHttpCallBack());
    }

    /*PUT*/
    public void sendPutRequest(Map<String, Object> params) {
        if (TextUtils.isEmpty(setUrl())) return;
        params.put("timestamp", System.currentTimeMillis() / 1000);
        Map<String, Object> map = mHttpRequestHelper.onHandleParams(params);
        mHttpRequestHelper.sendPutRequest(url(), newURLHttpCallBack(), map, getCommonHeaders());
    }

    public void sendPutRequest(Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(setUrl())) return;
        params.put("timestamp", System.currentTimeMillis() / 1000);
        Map<String, Object> map = mHttpRequestHelper.onHandleParams(params);
        Map<String, String> header = getCommonHeaders();
        if (headers != null && !headers.isEmpty()) {
            header.putAll(headers);
        }
        mHttpRequestHelper.sendPutRequest(url(), newURLHttpCallBack(), map, header);
    }

    /*PUT JSON*/
    public void sendPutJsonRequest(Map<String, Object> params) {
        mHttpRequestHelper.sendPutJsonRequest(url(), newURLHttpCallBack(), params, addRequestHeaders());
    }


    /*GET*/
    public void sendGetRequest(Map<String, Object> params) {
        if (TextUtils.isEmpty(setUrl())) return;
        params.put("timestamp", System.currentTimeMillis() / 1000);
        Map<String, Object> map = mHttpRequestHelper.onHandleParams(params);
        mHttpRequestHelper.sendGetRequest(url(), newURLHttpCallBack(), map, getCommonHeaders());
    }

    public void sendGetRequest(Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(setUrl())) return;
        params.put("timestamp", System.currentTimeMillis() / 1000);
        Map<String, Object> map = mHttpRequestHelper.onHandleParams(params);
        Map<String, String> header = getCommonHeaders();
        if (headers != null && !headers.isEmpty()) {
            header.putAll(headers);
        }
        mHttpRequestHelper.sendGetRequest(url(), newURLHttpCallBack(), map, header);
    }

    /**
     * Same as the basic GET, but passes the given connect and read timeouts to the request builder
     * in place of the client defaults.
     */
    public void sendGetRequest(Map<String, Object> params, int connectTimeOut, int readTimeOut) {
        if (TextUtils.isEmpty(setUrl())) return;
        params.put("timestamp", System.currentTimeMillis() / 1000);
        Map<String, Object> map = mHttpRequestHelper.onHandleParams(params);
        mHttpRequestHelper.sendGetRequest(url(), newURLHttpCallBack(), map, getCommonHeaders(), connectTimeOut, readTimeOut);
    }

    /**
     * Hook applied to every non-empty reply body before JSON parsing. The default returns the body
     * unchanged, and an exception thrown here is reported as the data error code.
     */
    public String decryptResponseSource(String responseSource) {
        return responseSource;
    }

    /**
     * -1 replaces a transport failure code of 0, and -2 marks a body that could not be decrypted
     * or parsed.
     */
    private static final int DEFEAT_CODE_REQUEST_ERROR = -1;
    private static final int DEFEAT_CODE_DATA_ERROR = -2;

    /**
     * Builds a ResponseBean for failures that carry no server body. Only the two local codes get a
     * message (request failed, data error). Any other code, such as a transport code of 500,
     * yields code 500 with an empty message.
     */
    private void callRequestDefeat(CallBack callBack, int code) {
        if (callBack == null) {
            return;
        }
        ResponseBean<Object> bean = new ResponseBean<>();
        bean.setCode(code);
        String msg = "";
        if (code == DEFEAT_CODE_REQUEST_ERROR) {
            msg = "请求失败";
        } else if (code == DEFEAT_CODE_DATA_ERROR) {
            msg = "数据异常";

        }
        bean.setMsg(msg);
        callBack.onRequestDefeat(bean);
    }

    /**
     * Returns null when no callback is set. Otherwise the current callback is copied into a final
     * local, so the adapter keeps the one in force at send time.
     */
    private com.urlhttp.CallBack newURLHttpCallBack() {
        if (mCallBack == null) {
            return null;
        }
        final CallBack callBack = mCallBack;

        return new com.urlhttp.CallBack() {
            @Override
            public void onFailure(int code, String errMsg, Throwable throwable) {
                Logger.d(TAG, "AbsBaseRequest,onFailure," + "response=" + errMsg + "---code:" + code);
                callRequestDefeat(callBack, code == 0 ? DEFEAT_CODE_REQUEST_ERROR : code);
            }

            @Override
            public void onResponse(Response response) {
                Logger.d(TAG, "返回结果=>" + response);
                if (callBack == null) return;
                String responseString = response.body;
                // An empty body still counts as success: the handler receives a bare ResponseBean
                // holding only the HTTP status code, whatever M is.
                if (TextUtils.isEmpty(responseString)) {
                    ResponseBean<Object> bean = new ResponseBean<>();
                    bean.setCode(response.code);
                    callBack.onRequestSuccess(bean);
                    return;
                }
                try {
                    responseString = decryptResponseSource(responseString);
                    Object object = JsonConverter.jsonToObject(responseString, callBack);
                    // Beans are judged by their business code through
                    // HttpUtil.isSucceedRequestWithCode, so an HTTP-successful reply can still
                    // reach onRequestDefeat. Any other parsed type goes straight to success.
                    if (object instanceof ResponseBean) {
                        ResponseBean responseBean = (ResponseBean) object;
                        if (HttpUtil.isSucceedRequestWithCode(responseBean.getCode())) {
                            callBack.onRequestSuccess(responseBean);
                        } else {
                            callBack.onRequestDefeat(responseBean);
                        }
                    } else {
                        callBack.onRequestSuccess(object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callRequestDefeat(callBack, DEFEAT_CODE_DATA_ERROR);
                }
            }
        };
    }

}
