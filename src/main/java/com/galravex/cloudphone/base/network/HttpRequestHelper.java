/*
 * Turns parameter maps into signed and optionally encrypted payloads, then builds GET, form POST,
 * JSON, protobuf, multipart and PUT requests on one static URLHttpClient. Each send method checks
 * its inputs and calls init() so the shared client exists. It then builds a Request and enqueues
 * it with the caller's callback. init() and release() toggle a static flag, so the client and its
 * interceptors are created once and reused until release() clears them, after which the next send
 * rebuilds them.
 */
package com.galravex.cloudphone.base.network;

import android.text.TextUtils;
import android.util.Log;

import com.urlhttp.CallBack;
import com.urlhttp.FormBody;
import com.urlhttp.JsonBody;
import com.urlhttp.MultipartBody;
import com.urlhttp.Request;
import com.urlhttp.RequestBody;
import com.urlhttp.URLHttpClient;
import com.galravex.cloudphone.util.EncryptUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.cloudphone.support.FileReadTask;
import app.cloudphone.support.Logger;
import app.cloudphone.support.RequestSigner;
import app.cloudphone.support.SdkSession;

public class HttpRequestHelper {

    /**
     * Default connect and read timeout for the shared client, in seconds.
     */
    private static final int TIME_OUT_SECONDS = 30;

    /**
     * Static and shared by every helper instance. init() checks it without locking.
     */
    public static boolean mIsInit = false;
    public static URLHttpClient mHttpClient;
    private static HeaderInterceptor mHeaderInterceptor;

    /**
     * Copies the map and removes every space character from String values, so "a b c" becomes
     * "abc". Other values and all keys are copied unchanged.
     */
    private Map<String, Object> replaceMap(Map<String, Object> map) {
        Map<String, Object> newMap = new HashMap<>();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof String) {
                String text = (String) value;
                text = text.replaceAll(" ", "");
                newMap.put(key, text);
            } else {
                newMap.put(key, value);
            }
        }
        return newMap;
    }

    /**
     * Null or empty input is returned as is. Otherwise the result holds only rsa_params. If
     * signing or encryption throws, the error is printed and an empty map is returned, so the
     * request still goes out without the payload.
     */
    public Map<String, Object> onHandleParams(Map<String, Object> params) {
        if (params == null || params.isEmpty()) return params;
        Map<String, Object> map = new HashMap<>();
        try {
            /**
             * 先签名
             */
            String signContent = RequestSigner.buildSignContent(params);
            // The sign is computed over the params before it is added, then written into the
            // caller's map so the encrypted JSON carries it. The caller's map keeps the sign
            // afterwards.
            params.put("sign", RequestSigner.sign(signContent, SdkSession.appKey));
            JSONObject json = new JSONObject(params);

            /**
             * 再RSA加密
             */
            String data = EncryptUtils.INSTANCE.encrypt(json.toString());
            String msg = "p:" + data;
            if (Logger.enabled) {
                Log.i("SDKCloudPhone", msg);
            }
            // Only the ciphertext is sent; the "p:" prefix is used just for the log line.
            map.put("rsa_params", data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    public Map<String, Object> onHandleParamsWithoutRSA(Map<String, Object> params) {
        // Adds the sign to the caller's map and returns that same map, so every value is sent in
        // clear.
        if (params == null || params.isEmpty()) return params;
        try {
            String signContent = RequestSigner.buildSignContent(params);
            params.put("sign", RequestSigner.sign(signContent, SdkSession.appKey));
            new JSONObject(params).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;
    }

    public Map<String, Object> addParams(Map<String, Object> params) {
        return null;
    }

    /**
     * Returns the map unchanged; the raw JSON sender relies on this.
     */
    public Map<String, Object> addParams3(Map<String, Object> params) {
        return params;
    }

    public void sendGetRequest(String url, CallBack callBack, Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) return;
        Logger.d("SDKCloudPhone", "url->" + url);
        // params must be non-null here, because it is logged before the request is built.
        Logger.d("SDKCloudPhone", "参数->" + params.toString());
        init();
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .addHeader(headers)
                .get(params);
        Request request = requestBuilder.build();
        mHttpClient.enqueue(request, callBack);
    }

    public void sendGetRequest(String url, CallBack callBack, Map<String, Object> params, Map<String, String> headers, int connectTimeOut, int readTimeOut) {
        if (TextUtils.isEmpty(url)) return;
        init();
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .addHeader(headers)
                .get(params)
                .connectTimeOut(connectTimeOut)
                .readTimeOut(readTimeOut);
        Request request = requestBuilder.build();
        mHttpClient.enqueue(request, callBack);
    }

    public void sendPostRequest(String url, CallBack callBack, Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) return;
        Logger.d("SDKCloudPhone", "url->" + url);
        Logger.d("SDKCloudPhone", "参数->" + params.toString());
        init();
        RequestBody formBody = new FormBody.Builder()
                .addParameter(params).build();
        Request request = new Request.Builder()
                .url(url).addHeader(headers)
                .post(formBody)
                .build();
        mHttpClient.enqueue(request, callBack);
    }

    public void sendPostJsonRequest(String url, CallBack callBack, Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) return;
        init();
        RequestBody requestBody = new JsonBody.Builder().addParameter(params).build();
        Request request = new Request.Builder().url(url).addHeader(headers).post(requestBody).build();
        mHttpClient.enqueue(request, callBack);
    }

    public void sendPostProtobufRequest(String url, CallBack callBack, byte[] b, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) return;
        init();
        // The byte array is the whole body, sent with the protobuf content type.
        RequestBody requestBody = new RequestBody.Builder().contentType("application/x-protobuf").addParameter(b).build();
        Request request = new Request.Builder().url(url).addHeader(headers).post(requestBody).build();
        mHttpClient.enqueue(request, callBack);
    }

    public void sendPostFileRequest(String url, CallBack callBack, Map<String, Object> params, String mapKey, File file, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) return;
        // Empty params or a null file end the call without invoking the callback.
        if (params == null || params.isEmpty()) return;
        if (file == null) return;
        init();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // Each param becomes a form field. The file follows under mapKey as an octet-stream part
        // named after the file.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // 构造上传请求，类似web表单
        RequestBody fileBody = new RequestBody.Builder()
                .contentType("application/octet-stream")
                .addParameter(file.getName(), file).build();
        builder.addFormDataPart(mapKey, fileBody);
        // Asks the builder to drop the device header for this upload only.
        Request request = new Request.Builder()
                .url(url)
                .addHeader(headers)
                .removeHeader("device")
                .post(builder.build())
                .build();
        mHttpClient.enqueue(request, callBack);
    }

    public void sendPutRequest(String url, CallBack callBack, Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) return;
        init();
        RequestBody requestBody = new FormBody.Builder().addParameter(params).build();
        Request request = new Request.Builder().url(url).addHeader(headers).put(requestBody).build();
        mHttpClient.enqueue(request, callBack);
    }

    public void sendPutJsonRequest(String url, CallBack callBack, Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) return;
        init();
        RequestBody requestBody = new JsonBody.Builder().addParameter(params).build();
        Request request = new Request.Builder().url(url).addHeader(headers).put(requestBody).build();
        mHttpClient.enqueue(request, callBack);
    }

    public void sendPutFileRequest(String url, File file, CallBack callBack) {
        if (TextUtils.isEmpty(url)) return;
        if (file == null) return;
        init();
        // Errors thrown while starting the read task are printed and swallowed.
        try {
            new FileReadTask(new FileReadTask.Listener() {}).execute(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while mIsInit is set. Otherwise it registers the interceptor that adds the
     * device header, then StandbyDomainInterceptor, with 30 second connect and read timeouts and
     * client logging off.
     */
    public static void init() {
        if (mIsInit) {
            return;
        }
        mHeaderInterceptor = new HeaderInterceptor();
        mHeaderInterceptor.addHeader("device", "android");
        URLHttpClient.Builder httpClientBuilder = new URLHttpClient.Builder();
        mHttpClient = httpClientBuilder.connectTimeOut(TIME_OUT_SECONDS, TimeUnit.SECONDS).readTimeOut(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(mHeaderInterceptor)
                .addInterceptor(new StandbyDomainInterceptor())
                .openLog(false).build();
        mIsInit = true;

    }

    /**
     * Releases and nulls the client and clears the flag, so the next send rebuilds the client
     * through init().
     */
    public static void release() {
        if (mHttpClient != null) {
            mHttpClient.release();
            mHttpClient = null;
        }
        mIsInit = false;
    }

}
