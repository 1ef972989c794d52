package com.sq.sdkhotfix.download;

/** Events of one DownloadTask, called on its worker thread; onFinish comes last. */
public interface DownloadListener {
    void onStart(DownloadTask task);

    void onProgress(DownloadTask task, int progress);

    void onSuccess(DownloadTask task);

    void onCancel(DownloadTask task);

    void onError(DownloadTask task, Throwable ex);

    /**
     * Called after exactly one of onSuccess or onError. DownloadTask.run never calls onCancel.
     */
    void onFinish(DownloadTask task, boolean isSuccess);
}
