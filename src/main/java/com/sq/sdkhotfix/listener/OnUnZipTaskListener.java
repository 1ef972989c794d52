package com.sq.sdkhotfix.listener;

/** Steps of PatchTaskManager.unzipPatchPkg, which installs a local patch zip. */
public interface OnUnZipTaskListener {
    /**
     * Reports the error as text, without a Throwable.
     */
    void onUnZipError(String message);

    void onUnZipStart(String zipFilePath, String unZipDirPath);

    void onUnzipFinish(String zipFilePath, String unZipDirPath, boolean success, Throwable ex);
}
