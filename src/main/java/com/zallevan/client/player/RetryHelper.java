package com.zallevan.client.player;

/** Launch retries: a forced close (ForceCloseException) calls StreamSdkP; no retry state is kept. */
public final class RetryHelper {
    private static final RetryHelper INSTANCE = new RetryHelper();

    public static RetryHelper StreamSdkR() {
        return INSTANCE;
    }

    public void StreamSdkP() {
    }
}
