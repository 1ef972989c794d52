/*
 * run is the whole life of a task and blocks its thread. It reports onStart, may take the existing
 * file, otherwise loops over download tries, then reports onSuccess or onError and last onFinish.
 * Each try, in download, streams into savePath + ".tmp" and renames that onto savePath, after
 * which run checks the MD5. The public fields are settings to fill before run; exception and
 * fastDownloadByCheckSum are results for the listener.
 */
package com.sq.sdkhotfix.download;

import com.sq.api.core.ssl.SslHelper;
import com.sq.base.pub.HotFixUtils;
import com.sq.sdkhotfix.download.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * One HTTP(S) download to savePath, checked against the target MD5 (any case). A file already at
 * savePath with that MD5 is taken without downloading (fast download by checksum); with
 * saveRecord a partial ".tmp" file is resumed by a Range request. Failed tries are repeated up to
 * retryCount times, retryInterval ms apart, when retry is enabled.
 */
public class DownloadTask {
    public final String url;
    public final String savePath;
    public final DownloadListener listener;
    /**
     * Compared with equalsIgnoreCase, so upper- and lower-case hex digests both match.
     */
    public String targetFileMd5;
    /**
     * Extra tries after the first: with retry enabled and retryCount 2, tries 0, 1 and 2 run,
     * three in all.
     */
    public int retryCount;
    public boolean retryEnabled;
    public long retryInterval;
    public boolean sslVerify = true;
    public Proxy proxy;
    public int connectTimeout = 30000;
    public int readTimeout = 30000;
    public Map<String, String> headers;
    /**
     * When false each try deletes the .tmp first and so downloads from byte zero.
     */
    public boolean saveRecord;
    public boolean enableFastDownload;
    /**
     * Set only by run when the existing file matched, so a listener can tell no request was made.
     */
    public boolean fastDownloadByCheckSum;
    /**
     * Failure of the latest try; cleared on success, so onError gets the failure of the final try.
     */
    public Throwable exception;

    public DownloadTask(String targetFileMd5, String url, String savePath, DownloadListener listener) {
        this.targetFileMd5 = targetFileMd5;
        this.url = url;
        this.savePath = savePath;
        this.listener = listener;
    }

    public static void setRetryEnabled(DownloadTask task, boolean enabled) {
        task.retryEnabled = enabled;
    }

    public void run() {
        listener.onStart(this);
        File target = new File(savePath);
        boolean success = false;
        // The existing file is hashed only with enableFastDownload; a match skips the loop
        // entirely.
        if (enableFastDownload && target.exists() && matchesMd5(target)) {
            fastDownloadByCheckSum = true;
            success = true;
        }
        for (int attempt = 0; !success; attempt++) {
            try {
                download(target);
                // A mismatching file is deleted so no later try or fast check takes it; its .tmp
                // is already gone by the rename, so the next try starts from zero.
                if (!matchesMd5(target)) {
                    target.delete();
                    throw new IOException("md5 of " + url + " does not match " + targetFileMd5);
                }
                exception = null;
                success = true;
            } catch (Exception e) {
                exception = e;
                // attempt counts from 0, so the loop stops once attempt reaches retryCount; an
                // interrupted wait also ends it, keeping the last exception.
                if (!retryEnabled || attempt >= retryCount) {
                    break;
                }
                try {
                    Thread.sleep(retryInterval);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        if (success) {
            listener.onSuccess(this);
        } else {
            listener.onError(this, exception);
        }
        listener.onFinish(this, success);
    }

    private boolean matchesMd5(File file) {
        return HotFixUtils.md5(file).equalsIgnoreCase(targetFileMd5);
    }

    private void download(File target) throws IOException {
        File tmp = new File(savePath + ".tmp");
        if (!saveRecord) {
            tmp.delete();
        }
        FileHelper.createFileIfAbsent(tmp);
        // A kept .tmp's length is where a resumed download starts; 0 means a full request without
        // Range.
        long done = tmp.length();
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
        try {
            if (sslVerify && connection instanceof HttpsURLConnection) {
                SslHelper.getInstance().configure((HttpsURLConnection) connection);
            }
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            // Any status but 200 or 206 fails the try, a 416 range error included.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // Only a 206 appends; a 200 answer to a Range request rewrites the .tmp from the
            // start, as the whole file is coming.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            // With 206 the content length covers only the rest: done 4000 and length 6000 give
            // total 10000, and after 1000 more bytes read is 5000, progress 50.
            long total = connection.getContentLengthLong() + (append ? done : 0);
            long read = append ? done : 0;
            int lastProgress = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp, append)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    read += n;
                    // An unknown length (-1) without resume keeps progress at 0; progress is sent
                    // only when the whole percent changes.
                    int progress = total > 0 ? (int) (read * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        listener.onProgress(this, progress);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        // The old target goes first so the rename can put the finished file in its place; a failed
        // rename fails the try.
        target.delete();
        if (!tmp.renameTo(target)) {
            throw new IOException("cannot move " + tmp + " to " + target);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getTargetFilePath() {
        return savePath;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean isFastDownloadByCheckSum() {
        return fastDownloadByCheckSum;
    }

    public void setTargetFileMd5(String targetFileMd5) {
        this.targetFileMd5 = targetFileMd5;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setSslVerify(boolean sslVerify) {
        this.sslVerify = sslVerify;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setSaveRecord(boolean saveRecord) {
        this.saveRecord = saveRecord;
    }

    public void setEnableFastDownload(boolean enableFastDownload) {
        this.enableFastDownload = enableFastDownload;
    }
}
