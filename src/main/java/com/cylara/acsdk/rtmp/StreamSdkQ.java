package com.cylara.acsdk.rtmp;

import android.os.Bundle;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

/**
 * RTMP pull decoder: set up with a bundle holding "rtmp_pull_url", start() pulls on a thread of
 * its own and hands on each sample to onSample; onPlaying(String) tells playing began, onClosed() that the
 * stream closed. stop() stops it. The RTMP session itself is the engine's (native).
 */
public class StreamSdkQ {
    public Bundle config = new Bundle();
    /**
     * volatile so that stop() from another thread is seen by the read loop before its next read.
     */
    public volatile boolean running;
    private Thread thread;

    public void setConfig(Bundle config) {
        this.config = config;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        // Set before the thread starts, so a second start() returns at once.
        running = true;
        // The url is read now, so a later setConfig does not affect a pull in progress.
        final String url = config.getString("rtmp_pull_url");
        thread = new Thread(() -> pull(url), "rtmp-pull");
        thread.start();
    }

    public void stop() {
        // This only signals. A read already inside nativeRead finishes before the loop checks.
        running = false;
    }

    private void pull(String url) {
        long session = nativeOpen(url);
        try {
            if (session == 0) {
                Log.error("RtmpPull", "cannot open " + url);
                return;
            }
            onPlaying(url);
            StreamSample sample;
            while (running && (sample = nativeRead(session)) != null) {
                onSample(sample);
            }
        } finally {
            // Runs on every exit, including a failed open where session is 0.
            nativeClose(session);
            // Cleared before onClosed, so the callback may call start() again.
            running = false;
            onClosed();
        }
    }

    public void onPlaying(String url) {
    }

    public void onClosed() {
    }

    public void onSample(StreamSample sample) {
    }

    private static native long nativeOpen(String url);

    private static native StreamSample nativeRead(long session);

    private static native void nativeClose(long session);
}
