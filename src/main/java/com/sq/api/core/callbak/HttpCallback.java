package com.sq.api.core.callbak;

import com.sq.api.core.HttpResponse;

/** Receives the answer of one request of the API module, on the module's worker thread. */
public interface HttpCallback {
    void onResponse(HttpResponse response);
}
