package com.zallevan.client.player;

/** Launch retries: a forced close (ForceCloseException) cancels any retry still to come. */
public final class RetryHelper {
    private static final RetryHelper INSTANCE = new RetryHelper();
    public volatile int retryCount;
    public volatile boolean canceled;

    public static RetryHelper StreamSdkR() {
        return INSTANCE;
    }

    public void StreamSdkP() {
        canceled = true;
        retryCount = 0;
    }
}
