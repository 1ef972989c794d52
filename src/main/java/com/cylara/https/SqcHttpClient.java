/*
 * Sends HTTP requests with HttpURLConnection and never throws on network errors. get appends the
 * url-encoded params to the url, post sends the body as a form, and both go through send, which
 * applies the timeout and headers and reads the status and body. buildSignedForm produces a body
 * for post, adding a time value and an MD5 signature.
 */
package com.cylara.https;

import android.text.TextUtils;

import com.zallevan.client.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * HTTP client of the cloud (SQC) API: a GET with the params in the query string, or a POST of a
 * prepared form body; both send the headers and give back the status and body.
 */
public class SqcHttpClient {

    /** One request: url, timeout, form params, headers and the POST body. */
    public static class Request {
        public String url;
        /**
         * Used as both the connect and the read timeout, in ms.
         */
        public int timeout;
        /**
         * Read by get only; post sends body instead.
         */
        public Map<String, String> params;
        /**
         * Entries with a null value are skipped.
         */
        public Map<String, String> headers;
        public byte[] body;

        public Request(String url, int timeoutMs) {
            this.url = url;
            timeout = timeoutMs;
        }
    }

    /** The answer: HTTP status (-1 when there was none) and body. */
    public static class Response {
        public int status = -1;
        /**
         * Stays null when the request failed before the body was read.
         */
        public String body;
    }

    public static Response get(Request request) {
        String url = request.url;
        if (request.params != null && !request.params.isEmpty()) {
            // Uses "&" when the url already has a query: a url ending "list?a=1" with {b: "x y"}
            // becomes "list?a=1&b=x+y".
            url += (url.contains("?") ? "&" : "?") + encode(request.params);
        }
        return send("GET", url, request, null);
    }

    public static Response post(Request request) {
        // A null body becomes an empty one, so a POST always sends the form content type.
        return send("POST", request.url, request, request.body == null ? new byte[0] : request.body);
    }

    /**
     * The signed form body: the params, then t (the time) and sign, the MD5 of the url-encoded
     * values and t, sorted and joined by "&", followed by "&" and the secret key (the one set in
     * Utils when none is given).
     */
    public static String buildSignedForm(Map<String, String> params, String secretKey) {
        String key = TextUtils.isEmpty(secretKey) ? Utils.getSecretKey() : secretKey;
        List<String> values = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if ("sign".equals(e.getKey())) {
                    // A sign already in params is neither sent again nor hashed.
                    continue;
                }
                // Keys go into the form as they are; values are url-encoded once, and that same
                // encoded value is hashed.
                String v = enc(e.getValue() == null ? "" : e.getValue());
                values.add(v);
                sb.append(e.getKey()).append('=').append(v).append('&');
            }
        }
        String t = String.valueOf(System.currentTimeMillis());
        values.add(t);
        // Values, not keys, are sorted, as strings: {a: "1", b: "2"} with t "1700" hashes
        // "1&1700&2&" plus the key, since "1700" sorts before "2".
        Collections.sort(values);
        return sb.append("t=").append(t).append("&sign=").append(md5(TextUtils.join("&", values) + "&" + key)).toString();
    }

    public static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                // %02x formats a byte as unsigned, so byte -1 gives "ff" and the result is 32 hex
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A missing MD5 digest surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Keys and values are both encoded and a null value becomes empty, as in a=1&b=.
            sb.append(sb.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=')
                    .append(enc(e.getValue() == null ? "" : e.getValue()));
        }
        return sb.toString();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            // UTF-8 is supported on every Java platform; the raw-string fallback keeps the method
            // free of checked exceptions.
            return s;
        }
    }

    private static Response send(String method, String url, Request request, byte[] body) {
        Response resp = new Response();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(request.timeout);
            conn.setReadTimeout(request.timeout);
            if (request.headers != null) {
                for (Map.Entry<String, String> h : request.headers.entrySet()) {
                    if (h.getValue() != null) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type they gave.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            resp.status = conn.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which may be null; then the
            // body is "".
            InputStream in = resp.status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            resp.body = buf.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, even after a status arrived, reports -1.
            resp.status = -1;
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, so the connection is always released.
                conn.disconnect();
            }
        }
        return resp;
    }
}
