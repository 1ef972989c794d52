/*
 * Callback set for one patch task: every method gets the task's PatchTaskResult, and the download
 * ones also the DownloadTask, whose getException and isFastDownloadByCheckSum tell how the
 * download ended.
 */
package com.sq.sdkhotfix.listener;

import com.sq.sdkhotfix.bean.PatchTaskResult;
import com.sq.sdkhotfix.download.DownloadTask;

/** Steps of PatchTaskManager.startPatch: download, then unzip into the patch directory. */
public interface OnGetPatchTaskListener {
    void onTaskStart(PatchTaskResult patchTaskResult);

    void onDownloadStart(PatchTaskResult patchTaskResult, DownloadTask task);

    void onDownloadProgress(PatchTaskResult patchTaskResult, DownloadTask task, int progress);

    void onDownloadFinish(PatchTaskResult patchTaskResult, DownloadTask task, boolean isSuccess);

    void onDownloadError(PatchTaskResult patchTaskResult, DownloadTask task, Throwable ex);

    void onUnZipStart(PatchTaskResult patchTaskResult, String zipFilePath, String unZipDirPath);

    void onUnzipFinish(PatchTaskResult patchTaskResult, String zipFilePath, String unZipDirPath, Throwable ex);

    void onTaskEnd(PatchTaskResult patchTaskResult);
}
