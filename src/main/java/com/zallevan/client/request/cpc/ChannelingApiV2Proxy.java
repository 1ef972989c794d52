/*
 * Every request ends in call, which turns the bundle into a JSON object, and exchange, which POSTs
 * it with headers signed by sign. CpcApi and OpenApi differ only in the path prefix under baseUrl
 * and read the HttpConfig credentials at each call, while SpeedShieldCheckRequest carries its own
 * ids, domain and key. exchange never throws: a failure comes back as an HttpResponse with status
 * -1, or the HTTP status, and an error.
 */
package com.zallevan.client.request.cpc;

import android.os.Bundle;

import com.zallevan.client.api.CloudShareApiType;
import com.cylara.utils.TaskExecutor;
import com.sq.api.core.HttpResponse;
import com.sq.api.core.callbak.HttpCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CPC REST client: the client API and the OpenAPI under the worker domain (HttpConfig), and the
 * speed-shield check under a domain of its own. Each call POSTs the bundle as JSON with signed
 * headers; without a callback it answers with the body, with one it answers there from a worker
 * thread.
 */
public final class ChannelingApiV2Proxy {
    /**
     * Joined after baseUrl, which drops one trailing slash of the domain, and before the API path,
     * e.g. CpcApi's "user/phone/info" ends the URL with "/sc/cp/clientapi/cp/v1/user/phone/info".
     */
    public static final String CLIENT_API = "/sc/cp/clientapi/cp/v1/";
    public static final String OPEN_API = "/sc/cp/openapi/v1/";
    private static final ChannelingApiV2Proxy INSTANCE = new ChannelingApiV2Proxy();
    /**
     * Neither API object holds state, so one pair is shared by all callers.
     */
    private final CpcApi cpcApi = new CpcApi();
    private final OpenApi openApi = new OpenApi();

    public static ChannelingApiV2Proxy getProxy() {
        return INSTANCE;
    }

    public CpcApi getCpcApi() {
        return cpcApi;
    }

    public OpenApi getOpenApi() {
        return openApi;
    }

    /**
     * A new request object is built on each call; nothing is cached.
     */
    public SpeedShieldCheckRequest getSpeedShieldCheckRequest(String aid, String ak, String userToken, String memberId,
                                                              String httpDomainName, String signKey) {
        return new SpeedShieldCheckRequest(aid, ak, userToken, memberId, httpDomainName, signKey);
    }

    public static class SpeedShieldCheckRequest {
        /**
         * Captured at construction, unlike CpcApi and OpenApi, which read HttpConfig on every
         * call.
         */
        final String aid, ak, userToken, memberId, domain, signKey;

        SpeedShieldCheckRequest(String aid, String ak, String userToken, String memberId, String domain, String signKey) {
            this.aid = aid;
            this.ak = ak;
            this.userToken = userToken;
            this.memberId = memberId;
            this.domain = domain;
            this.signKey = signKey;
        }

        public String requestSpeedShieldCheck(Bundle body, HttpCallback callback) {
            // The domain is used as given, without baseUrl's slash trimming; signKey is the
            // signing secret and userToken goes out as the X-Token header.
            return call(domain + CLIENT_API + "speedShield/check", body, aid, ak, signKey, memberId, userToken, callback);
        }
    }

    public static class CpcApi {
        String post(String path, Bundle params, HttpCallback callback) {
            // HttpConfig is read per call, so a new worker domain or token takes effect on the
            // next request.
            return call(HttpClientManager.getInstance().baseUrl() + CLIENT_API + path, params, HttpConfig.getAppId(),
                    HttpConfig.getAppKey(), HttpConfig.getAppSecret(), HttpConfig.getUserId(), HttpConfig.getToken(), callback);
        }

        public String requestRoot(Bundle b, HttpCallback c) {
            return post("user/device/root", b, c);
        }

        public String requestPhoneInfo(Bundle b, HttpCallback c) {
            return post("user/phone/info", b, c);
        }

        public String requestInstallBlackList(Bundle b, HttpCallback c) {
            return post("user/install/blacklist", b, c);
        }

        public String requestUploadLogTempUrl(Bundle b, HttpCallback c) {
            return post("user/log/uploadUrl", b, c);
        }

        public String requestFinishUploadLog(Bundle b, HttpCallback c) {
            return post("user/log/finish", b, c);
        }

        public String requestUserPhoneIp(Bundle b, HttpCallback c) {
            return post("user/phone/ip", b, c);
        }

        public String requestNotifyScreenshot(Bundle b, HttpCallback c) {
            return post("user/device/screenshot", b, c);
        }

        public String requestReboot(Bundle b, HttpCallback c) {
            return post("user/device/reboot", b, c);
        }

        public String requestSystemAnnouncement(Bundle b, HttpCallback c) {
            return post("system/announcement", b, c);
        }

        public String requestSwitchCloudPhoneClassify(Bundle b, HttpCallback c) {
            return post("user/phone/classify/switch", b, c);
        }

        public String requestCloudPhoneClassify(Bundle b, HttpCallback c) {
            return post("user/phone/classify", b, c);
        }

        public String requestClientTokenRenewal(Bundle b, HttpCallback c) {
            return post("user/token/renewal", b, c);
        }

        public String requestCloudShareApi(CloudShareApiType type, Bundle b, HttpCallback c) {
            // Locale.ROOT keeps the lower-casing the same on every device, so a constant FOO_BAR
            // always becomes "share/foo_bar".
            return post("share/" + type.name().toLowerCase(Locale.ROOT), b, c);
        }

        public String requestSdkConfig(Bundle b) {
            // No callback, so this blocks the calling thread until the answer or a failure.
            return post("sdk/config", b, null);
        }

        public void recordCodec(Bundle b) {
            // The answer is not looked at.
            post("user/codec/record", b, null);
        }

        /** The language package (the answer's data), "" when there is none. */
        public String downloadI18LanguageConfig(String envType, String language, Bundle b) {
            // Works on a copy; envType and language overwrite any such keys in b.
            Bundle params = b == null ? new Bundle() : new Bundle(b);
            params.putString("envType", envType);
            params.putString("language", language);
            try {
                JSONObject json = new JSONObject(post("i18n/config", params, null));
                return "1".equals(json.optString("code")) ? String.valueOf(json.opt("data")) : "";
            } catch (Exception e) {
                // This also covers a failed exchange, whose empty body fails to parse as JSON.
                return "";
            }
        }
    }

    public static class OpenApi {
        /**
         * Same as CpcApi.post, under the OpenAPI prefix.
         */
        String post(String path, Bundle params, HttpCallback callback) {
            return call(HttpClientManager.getInstance().baseUrl() + OPEN_API + path, params, HttpConfig.getAppId(),
                    HttpConfig.getAppKey(), HttpConfig.getAppSecret(), HttpConfig.getUserId(), HttpConfig.getToken(), callback);
        }

        public String requestUserIdByPhoneNumber(Bundle b, HttpCallback c) {
            return post("user/byPhone", b, c);
        }

        public String requestTempAuthToken(Bundle b, HttpCallback c) {
            return post("auth/tempToken", b, c);
        }

        public String requestDeviceRecycle(Bundle b, HttpCallback c) {
            return post("device/recycle", b, c);
        }

        public String requestDeviceDistribute(Bundle b, HttpCallback c) {
            return post("device/distribute", b, c);
        }

        public String requestDeviceList(Bundle b, HttpCallback c) {
            return post("device/list", b, c);
        }

        public String requestSdkLatestFixVersion(Bundle b, HttpCallback c) {
            return post("sdk/fixVersion/latest", b, c);
        }

        public String requestRegisterUser(Bundle b, HttpCallback c) {
            return post("user/register", b, c);
        }

        public String reportSdkInstallFixResult(Bundle b, HttpCallback c) {
            return post("sdk/fixVersion/report", b, c);
        }

        public String requestBakTopDomain(Bundle b, HttpCallback c) {
            return post("domain/worker", b, c);
        }
    }

    static String call(String url, Bundle params, String appId, String appKey, String secret, String userId,
                       String token, HttpCallback callback) {
        JSONObject body = new JSONObject();
        // With null params the body sent is "{}".
        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    // JSONObject.wrap converts arrays, collections and maps; a value it cannot
                    // convert comes back null, and putting null drops the key.
                    body.put(key, JSONObject.wrap(params.get(key)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (callback == null) {
            // The synchronous path returns the body text whatever the status, so a failed exchange
            // gives "".
            return exchange(url, body.toString(), appId, appKey, secret, userId, token).getBodyByteString();
        }
        // The callback runs on a TaskExecutor thread, and the caller gets null.
        TaskExecutor.getInstance().execute(() -> callback.onResponse(exchange(url, body.toString(), appId, appKey, secret, userId, token)));
        return null;
    }

    /** HMAC-SHA256 (hex) of appKey, timestamp, nonce and body, one per line, under the app secret. */
    public static String sign(String secret, String appKey, String timestamp, String nonce, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // String.valueOf lets a null secret sign with the text "null", and a null appKey also
            // joins in as "null", matching the X-App-Key header. For appKey "k", timestamp "1000",
            // nonce "n" and body "{}", the signed text is "k\n1000\nn\n{}".
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((appKey + "\n" + timestamp + "\n" + nonce + "\n" + body).getBytes(StandardCharsets.UTF_8))) {
                // Each byte gives two lowercase hex digits, so the 32-byte MAC becomes 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // exchange catches this, so a signing failure ends as a status -1 response.
            throw new IllegalStateException(e);
        }
    }

    static HttpResponse exchange(String url, String body, String appId, String appKey, String secret, String userId, String token) {
        HttpURLConnection conn = null;
        try {
            // A fresh timestamp and random nonce per request go into both the headers and the
            // signature, so no two requests share a signature.
            String timestamp = String.valueOf(System.currentTimeMillis());
            String nonce = UUID.randomUUID().toString();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Read from the volatile configItem per request: 5000 ms each until a server config is
            // applied.
            conn.setConnectTimeout(com.zallevan.client.player.SdkConfigCache.configItem.httpTimeout);
            conn.setReadTimeout(com.zallevan.client.player.SdkConfigCache.configItem.httpReadTimeout);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-App-Id", String.valueOf(appId));
            conn.setRequestProperty("X-App-Key", String.valueOf(appKey));
            conn.setRequestProperty("X-Timestamp", timestamp);
            conn.setRequestProperty("X-Nonce", nonce);
            // Signed over the same body string written to the stream below, so the server can
            // recompute it.
            conn.setRequestProperty("X-Sign", sign(secret, appKey, timestamp, nonce, body));
            conn.setRequestProperty("X-User-Id", String.valueOf(userId));
            conn.setRequestProperty("X-Token", String.valueOf(token));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // At 400 and above the error stream is read, and it may be null, which leaves the body
            // empty.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[8192];
                // Reads until read returns -1 (or 0) and keeps every byte.
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            String text = buf.toString("UTF-8");
            // Only 200 counts as success; any other status, such as 201 or 302, carries an
            // exception holding the status and body text.
            return response(status, text, status == 200 ? null : new Exception("HTTP " + status + " " + text));
        } catch (Exception e) {
            // Any failure before an answer (connect, timeout, signing) becomes status -1 with an
            // empty body and the cause as its error.
            return response(-1, "", e);
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, so no connection is left open.
                conn.disconnect();
            }
        }
    }

    static HttpResponse response(int status, String body, Exception error) {
        return new HttpResponse(status, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), error);
    }
}
