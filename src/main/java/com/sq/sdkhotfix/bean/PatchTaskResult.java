/*
 * A plain mutable holder carried through one patch task, with a getter and setter per field and no
 * checks. Each field stays null until some step sets it.
 */
package com.sq.sdkhotfix.bean;

import com.sq.sdkhotfix.download.DownloadTask;

/** State and outcome of one patch task: its parameters, download, zip, unzip dir and final error. */
public class PatchTaskResult {
    /**
     * The fields are public as well as exposed through accessors, so they can be written either
     * way.
     */
    public PatchTaskParam patchTaskParam;
    public DownloadTask downloadTask;
    public String zipFilePath;
    public String unZipDirPath;
    /**
     * Null means no final error has been recorded.
     */
    public Throwable finalException;

    public PatchTaskParam getPatchTaskParam() {
        return patchTaskParam;
    }

    public void setPatchTaskParam(PatchTaskParam patchTaskParam) {
        this.patchTaskParam = patchTaskParam;
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public String getUnZipDirPath() {
        return unZipDirPath;
    }

    public void setUnZipDirPath(String unZipDirPath) {
        this.unZipDirPath = unZipDirPath;
    }

    public Throwable getFinalException() {
        return finalException;
    }

    public void setFinalException(Throwable finalException) {
        this.finalException = finalException;
    }
}
