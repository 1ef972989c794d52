package com.zallevan.client.launch;

import android.os.Bundle;

import com.zallevan.client.request.RequestManager;

/** The launch in progress: its bundle is the request bundle of the cloud API client. */
public final class StreamSdkQ {
    private static final StreamSdkQ INSTANCE = new StreamSdkQ();

    public static StreamSdkQ StreamSdkE() {
        return INSTANCE;
    }

    public Bundle StreamSdkR() {
        return RequestManager.getInstance().getBundle();
    }
}
