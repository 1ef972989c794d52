// Stand-in for the com.urlhttp HTTP client, which no registry serves: the result callback of
// URLHttpClient.enqueue, called on the main thread.
package com.urlhttp;

public interface CallBack {
    /** code is the HTTP status, or 0 when no answer came (errMsg/throwable tell why). */
    void onFailure(int code, String errMsg, Throwable throwable);

    void onResponse(Response response);
}
