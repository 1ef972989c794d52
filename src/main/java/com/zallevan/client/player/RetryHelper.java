package com.zallevan.client.player;

/** Launch retries: a forced close (ForceCloseException) calls onForceClose; no retry state is kept. */
public final class RetryHelper {
    private static final RetryHelper INSTANCE = new RetryHelper();

    public static RetryHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing: a forced close leaves no retry state to clear.
     */
    public void onForceClose() {
    }
}
