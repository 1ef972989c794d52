// Stand-in for the com.urlhttp HTTP client (no registry serves it): one HTTP request and its builder.
package com.urlhttp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {
    public final String url;
    public final String method;
    public final Map<String, String> headers;
    public final RequestBody body;
    /** Seconds; 0 means the client's default. */
    public final int connectTimeOut;
    public final int readTimeOut;

    private Request(Builder b) {
        url = b.url;
        method = b.method;
        headers = b.headers;
        body = b.body;
        connectTimeOut = b.connectTimeOut;
        readTimeOut = b.readTimeOut;
    }

    public Builder newBuilder() {
        Builder b = new Builder().url(url).addHeader(headers);
        b.method = method;
        b.body = body;
        return b.connectTimeOut(connectTimeOut).readTimeOut(readTimeOut);
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        private final Map<String, String> headers = new LinkedHashMap<>();
        private RequestBody body;
        private int connectTimeOut;
        private int readTimeOut;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /** A null map adds nothing. */
        public Builder addHeader(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Builder removeHeader(String name) {
            headers.remove(name);
            return this;
        }

        /** GET with the params as the query string. */
        public Builder get(Map<String, Object> params) {
            method = "GET";
            body = null;
            String query = FormBody.encode(params);
            if (!query.isEmpty()) {
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
            return this;
        }

        public Builder post(RequestBody body) {
            method = "POST";
            this.body = body;
            return this;
        }

        public Builder put(RequestBody body) {
            method = "PUT";
            this.body = body;
            return this;
        }

        public Builder connectTimeOut(int seconds) {
            connectTimeOut = seconds;
            return this;
        }

        public Builder readTimeOut(int seconds) {
            readTimeOut = seconds;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }

    static String urlEncode(Object value) {
        return URLEncoder.encode(value == null ? "" : String.valueOf(value), StandardCharsets.UTF_8);
    }
}
