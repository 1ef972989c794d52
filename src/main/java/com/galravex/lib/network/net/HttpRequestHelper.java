package com.galravex.lib.network.net;

import com.galravex.lib.authentication.ApmModuleInterface;
import com.galravex.lib.authentication.SDKServiceUtil;
import com.urlhttp.CallBack;
import com.urlhttp.Request;
import com.urlhttp.URLHttpClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The transport of every core-library request (AbsBaseRequest): one shared client, the global
 * headers (User-Agent, X-Token after login) added to each request, and the request signature.
 * The cloud phone's own requests keep their transport in
 * com.galravex.cloudphone.base.network.HttpRequestHelper, which signs and encrypts for its server.
 */
public class HttpRequestHelper {
    /**
     * Applied to the connect and the read timeout separately, 30 seconds each.
     */
    private static final int TIME_OUT_SECONDS = 30;
    /**
     * Guarded by the class lock, which addHeader, removeHeader and send share.
     */
    private static final Map<String, String> HEADERS = new LinkedHashMap<>();
    private static URLHttpClient sClient;

    public static synchronized void addHeader(String name, String value) {
        HEADERS.put(name, value);
    }

    public static synchronized void removeHeader(String name) {
        HEADERS.remove(name);
    }

    /**
     * Built on first use, with the APM module's network monitor when that module is in the app.
     */
    private static synchronized URLHttpClient client() {
        // The APM service is looked up once. A client already built never gains the listener.
        if (sClient == null) {
            URLHttpClient.Builder builder = new URLHttpClient.Builder()
                    .connectTimeOut(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeOut(TIME_OUT_SECONDS, TimeUnit.SECONDS);
            ApmModuleInterface apm = SDKServiceUtil.getApmService();
            if (apm != null) {
                builder.eventListenerFactory(apm.getURLHttpListener());
            }
            sClient = builder.build();
        }
        return sClient;
    }

    /** Sends with the global headers added (a request's own header of the same name wins). */
    public static void send(Request.Builder request, CallBack callBack) {
        Map<String, String> headers;
        synchronized (HttpRequestHelper.class) {
            // The copy is taken under the lock, so a header changed mid-send affects only later
            // requests.
            headers = new LinkedHashMap<>(HEADERS);
        }
        Request built = request.build();
        headers.putAll(built.headers);
        client().enqueue(built.newBuilder().addHeader(headers).build(), callBack);
    }

    /** The X-Sign of a request to the SDK's servers: lower-case hex MD5 of the body's bytes followed by the app key. */
    public static String sign(byte[] body, String appKey) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(body);
            // The key's bytes follow the body's, so the digest is MD5(body + key). A null key is
            // hashed as the text "null".
            md5.update(String.valueOf(appKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest()) {
                // Negative bytes format as two digits, e.g. -1 gives "ff", so the 16-byte digest
                // is always 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
