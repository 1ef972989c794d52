/*
 * Hands tasks to one process-wide cached thread pool, which reuses idle threads and starts new
 * ones when all are busy, so submitted tasks never wait in a queue.
 */
package com.cylara.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine's shared background worker pool.
 */
public final class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private TaskExecutor() { }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
