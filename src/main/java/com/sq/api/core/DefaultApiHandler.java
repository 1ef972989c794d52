/*
 * Each request runs on its own pooled daemon thread: request queues the blocking execute and hands
 * its HttpResponse to the callback, if there is one. execute opens the connection, lets SslHelper
 * configure any HTTPS connection, applies the timeout, writes the body and reads the whole answer
 * into memory. It then logs by ApiSdk.LogSettings. Any exception becomes a response with status -1
 * and that exception instead of being thrown.
 */
package com.sq.api.core;

import android.util.Log;

import com.sq.api.ApiSdk;
import com.sq.api.core.callbak.HttpCallback;
import com.sq.api.core.ssl.SslHelper;
import com.sq.api.core.util.ApiLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/** ApiHandler over HttpURLConnection, on a pool of daemon threads, with the platform TLS settings. */
public class DefaultApiHandler implements ApiHandler {
    /**
     * A cached pool makes a thread for each concurrent request and reuses idle ones, so requests
     * never wait in a queue.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "api-module");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Applies separately to connecting and to each read, so one request can take longer in total,
     * e.g. 15 s to connect plus 15 s per stalled read.
     */
    public int timeoutMillis = 15000;

    @Override
    public void request(String method, String url, Map<String, String> headers, byte[] body, HttpCallback callback) {
        executor.execute(() -> {
            // Without a callback the request still runs and its answer is dropped.
            HttpResponse response = execute(method, url, headers, body);
            if (callback != null) {
                callback.onResponse(response);
            }
        });
    }

    public HttpResponse execute(String method, String url, Map<String, String> headers, byte[] body) {
        ApiSdk.LogSettings settings = ApiSdk.LogSettings.getInstance();
        HttpURLConnection connection = null;
        try {
            // A URL whose connection is not HTTP fails this cast, and the catch turns that into
            // status -1.
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                SslHelper.getInstance().configure((HttpsURLConnection) connection);
            }
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                // Must precede getOutputStream; an empty array still sends a zero-length body.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // For 400 and above HttpURLConnection's getInputStream throws, so the body comes from
            // the error stream, which may be null; then the body is empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = stream.read(buf)) > 0; ) {
                        bytes.write(buf, 0, n);
                    }
                }
            }
            // A received answer always carries a byte array, possibly empty, never null.
            HttpResponse response = new HttpResponse(code, bytes.toByteArray(), null);
            // Log priorities rise from VERBOSE to INFO, so with the INFO defaults neither log
            // runs; setLogLevel(Log.DEBUG) turns the first one on.
            if (settings.logLevel <= Log.DEBUG) {
                ApiLog.debug(method, url, code);
            }
            if (settings.printLevel <= Log.VERBOSE) {
                ApiLog.verbose(response.getBodyByteString());
            }
            return response;
        } catch (Exception e) {
            ApiLog.error(method, url, e);
            // With no body, getBodyByteString returns null for this response.
            return new HttpResponse(-1, null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
