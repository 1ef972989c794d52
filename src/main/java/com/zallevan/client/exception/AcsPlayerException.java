/*
 * Checked exception that carries a numeric code and message plus the raw upstream code and data. A
 * request URL, headers and body can be attached afterwards through setters that return the same
 * instance, so they chain. The shorter constructors fill the missing arguments with -1 and empty
 * strings, then delegate to the four-argument one.
 */
package com.zallevan.client.exception;

public class AcsPlayerException extends Exception {
    public int code;
    /**
     * getMessage returns this field instead of the superclass copy, so reassigning this public
     * field changes what callers see.
     */
    public String message;
    public String originCode;
    public String originData;
    public String requestUrl;
    public String requestHeaders;
    public String requestBody;

    public AcsPlayerException(String message) {
        this(-1, message);
    }

    public AcsPlayerException(int code, String message) {
        this(code, message, "");
    }

    /**
     * The third argument is originData and the fourth is originCode; ForceCloseException takes
     * these two in the opposite order.
     */
    public AcsPlayerException(int code, String message, String originData) {
        this(code, message, originData, "");
    }

    public AcsPlayerException(int code, String message, String originData, String originCode) {
        super(message);
        this.code = code;
        this.message = message;
        this.originData = originData;
        this.originCode = originCode;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getOriginCode() {
        return originCode;
    }

    public String getOriginData() {
        return originData;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getRequestHeaders() {
        return requestHeaders;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public AcsPlayerException setRequestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public AcsPlayerException setRequestHeaders(String requestHeaders) {
        this.requestHeaders = requestHeaders;
        return this;
    }

    public AcsPlayerException setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }
}
