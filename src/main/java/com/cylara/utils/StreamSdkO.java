package com.cylara.utils;

/**
 * Runs work off the calling thread, on the pool TaskExecutor keeps.
 */
public final class StreamSdkO {
    private static final StreamSdkO INSTANCE = new StreamSdkO();

    private StreamSdkO() { }

    public static StreamSdkO StreamSdkQ() {
        return INSTANCE;
    }

    public void StreamSdkQ(Runnable task) {
        TaskExecutor.getInstance().execute(task);
    }
}
