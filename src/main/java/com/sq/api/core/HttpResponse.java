package com.sq.api.core;

import java.nio.charset.StandardCharsets;

/**
 * One answer of the API module: the HTTP status (-1 when no answer came), the body and the
 * transport error, if any.
 */
public class HttpResponse {
    public final int statusCode;
    public final byte[] body;
    public final Throwable error;

    public HttpResponse(int statusCode, byte[] body, Throwable error) {
        this.statusCode = statusCode;
        this.body = body;
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBodyByteString() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public Throwable getError() {
        return error;
    }
}
