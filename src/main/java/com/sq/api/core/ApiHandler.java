package com.sq.api.core;

import com.sq.api.core.callbak.HttpCallback;

import java.util.Map;

/** Sends the API module's requests; ApiCore holds the one in use. */
public interface ApiHandler {
    /**
     * Sends method (GET, POST, ...) to url with the headers and body (both may be null) off the
     * calling thread, and hands the answer to callback.
     */
    void request(String method, String url, Map<String, String> headers, byte[] body, HttpCallback callback);
}
