package com.sq.sdkhotfix.download;

import com.sq.base.pub.HotFixUtils;

/** Runs download tasks on the hot-fix worker pool. */
public class DownloadTaskManager {
    private static final DownloadTaskManager instance = new DownloadTaskManager();

    public static DownloadTaskManager getInstance() {
        return instance;
    }

    /**
     * Returns at once. The task's listener is called on the pool thread, not the main thread.
     */
    public void start(DownloadTask task) {
        HotFixUtils.execute(task::run);
    }
}
