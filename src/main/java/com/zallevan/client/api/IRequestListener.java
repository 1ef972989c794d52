package com.zallevan.client.api;

/** Result of an asynchronous cloud API call: the response body, or an error text or JSON. */
public interface IRequestListener {
    void onSuccess(String result);

    /**
     * error may be plain text or JSON, so check before parsing.
     */
    void onError(String error);
}
