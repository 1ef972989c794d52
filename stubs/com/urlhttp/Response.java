// Stand-in for the com.urlhttp HTTP client (no registry serves it): an answer with its status and body.
package com.urlhttp;

public class Response {
    public final Request request;
    public final int code;
    public final String body;

    public Response(Request request, int code, String body) {
        this.request = request;
        this.code = code;
        this.body = body;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", url=" + request.url + ", body=" + body + "}";
    }
}
