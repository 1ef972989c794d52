package com.cylara.acsdk.rtmp;

import android.os.Bundle;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

/**
 * RTMP pull decoder: set up with a bundle holding "rtmp_pull_url", start() pulls on a thread of
 * its own and hands on each sample; StreamSdkQ(String) tells playing began, StreamSdkI() that the
 * stream closed. StreamSdkW() stops it. The RTMP session itself is the engine's (native).
 */
public class StreamSdkQ {
    public Bundle config = new Bundle();
    public volatile boolean running;
    private Thread thread;

    public void StreamSdkQ(Bundle config) {
        this.config = config;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        final String url = config.getString("rtmp_pull_url");
        thread = new Thread(() -> pull(url), "rtmp-pull");
        thread.start();
    }

    public void StreamSdkW() {
        running = false;
    }

    private void pull(String url) {
        long session = nativeOpen(url);
        try {
            if (session == 0) {
                Log.error("RtmpPull", "cannot open " + url);
                return;
            }
            StreamSdkQ(url);
            StreamSample sample;
            while (running && (sample = nativeRead(session)) != null) {
                StreamSdkQ(sample);
            }
        } finally {
            nativeClose(session);
            running = false;
            StreamSdkI();
        }
    }

    public void StreamSdkQ(String url) {
    }

    public void StreamSdkI() {
    }

    public void StreamSdkQ(StreamSample sample) {
    }

    private static native long nativeOpen(String url);

    private static native StreamSample nativeRead(long session);

    private static native void nativeClose(long session);
}
