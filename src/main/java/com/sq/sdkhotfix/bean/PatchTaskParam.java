/*
 * Parameters for downloading one patch file: its URL, the expected MD5, how many retries to make
 * and the wait between them. Values are stored as given, with no check for null URLs or negative
 * counts. The class does not fix a time unit for the interval.
 */
package com.sq.sdkhotfix.bean;

public class PatchTaskParam {

    public String downloadUrl;

    public String fileMd5;

    /**
     * Accepts any int, including zero or negative values; how they are treated is up to the
     * downloader.
     */
    public int downloadRetryCount;

    /**
     * Interval held as long; its unit is set by whatever code waits on it.
     */
    public long downloadRetryInterval;

    public PatchTaskParam(String downloadUrl, String fileMd5, int downloadRetryCount, long downloadRetryInterval) {
        this.downloadUrl = downloadUrl;
        this.fileMd5 = fileMd5;
        this.downloadRetryCount = downloadRetryCount;
        this.downloadRetryInterval = downloadRetryInterval;
    }

    public int getDownloadRetryCount() {
        return downloadRetryCount;
    }

    public long getDownloadRetryInterval() {
        return downloadRetryInterval;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setDownloadRetryCount(int downloadRetryCount) {
        this.downloadRetryCount = downloadRetryCount;
    }

    public void setDownloadRetryInterval(long downloadRetryInterval) {
        this.downloadRetryInterval = downloadRetryInterval;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    @Override
    public String toString() {
        return "PatchTaskParam{" +
                "downloadUrl='" + downloadUrl + '\'' +
                ", fileMd5='" + fileMd5 + '\'' +
                ", downloadRetryCount=" + downloadRetryCount +
                ", downloadRetryInterval=" + downloadRetryInterval +
                '}';
    }
}
