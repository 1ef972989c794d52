/*
 * Keeps running frame and byte counts for one stream and, once the time since the window began
 * reaches the interval, logs the rates and starts a new window; both sample types feed the same
 * synchronized counter, and reset empties it so the next sample opens a fresh window.
 */
package com.cylara.acsdk.media;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

/** Counts frames and bytes, and logs frame rate and bit rate every interval seconds. */
public class FrameStatistics {
    public final String tag;
    public final int intervalSeconds;
    public long frames;
    public long bytes;
    public long windowStart;

    public FrameStatistics(String tag, int intervalSeconds) {
        this.tag = tag;
        this.intervalSeconds = intervalSeconds;
    }

    public void record(FrameSample sample) {
        record(sample.data);
    }

    public void record(StreamSample sample) {
        record(sample.data);
    }

    /**
     * Each call counts one frame. Example: interval 2, and a 60th frame arriving 2000 ms after the
     * first, with 480000 bytes counted in all, logs fps=60*1000/2000=30 and
     * kbps=480000*8/2000=1920, using integer division.
     */
    private synchronized void record(ByteBuffer data) {
        long now = System.currentTimeMillis();
        // Zero means no window is open, so the first sample after construction or reset starts
        // one.
        if (windowStart == 0) {
            windowStart = now;
        }
        frames++;
        // A null buffer still counts as a frame but adds no bytes.
        bytes += data != null ? data.remaining() : 0;
        long elapsed = now - windowStart;
        if (elapsed >= intervalSeconds * 1000L) {
            Log.info(tag, "fps=" + frames * 1000 / elapsed + ", kbps=" + bytes * 8 / elapsed);
            frames = 0;
            bytes = 0;
            windowStart = now;
        }
    }

    public synchronized void reset() {
        frames = 0;
        bytes = 0;
        windowStart = 0;
    }
}
