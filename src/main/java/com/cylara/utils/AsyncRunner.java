package com.cylara.utils;

/**
 * Runs work off the calling thread, on the pool TaskExecutor keeps.
 */
public final class AsyncRunner {
    private static final AsyncRunner INSTANCE = new AsyncRunner();

    private AsyncRunner() { }

    public static AsyncRunner getInstance() {
        return INSTANCE;
    }

    public void run(Runnable task) {
        // This returns at once; the task runs on TaskExecutor's pool.
        TaskExecutor.getInstance().execute(task);
    }
}
