package com.zallevan.client.launch;

import android.os.Bundle;

import com.zallevan.client.request.RequestManager;

/** The launch in progress: its bundle is the request bundle of the cloud API client. */
public final class LaunchSession {
    private static final LaunchSession INSTANCE = new LaunchSession();

    public static LaunchSession getInstance() {
        return INSTANCE;
    }

    public Bundle getBundle() {
        // Delegates on each call, so it follows whatever bundle RequestManager holds now.
        return RequestManager.getInstance().getBundle();
    }
}
