package com.cylara.acsdk;

/** Player settings: with localTouchOnly, touches of the video stay in the app and are not sent. */
public final class SdkSettings {
    /**
     * One instance per process, created when the class loads.
     */
    private static final SdkSettings INSTANCE = new SdkSettings();

    public boolean localTouchOnly;

    public static SdkSettings getInstance() {
        return INSTANCE;
    }

    public boolean isLocalTouchOnly() {
        return localTouchOnly;
    }
}
