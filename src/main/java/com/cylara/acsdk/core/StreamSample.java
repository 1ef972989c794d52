package com.cylara.acsdk.core;

import java.nio.ByteBuffer;

/** An encoded sample on a track (1 audio, 2 video), to or from the engine. */
public class StreamSample {
    /**
     * subtype holds a single value, so a sample is never both a config and a key frame. Any other
     * value means neither.
     */
    public static final int SUBTYPE_CONFIG = 1;
    public static final int SUBTYPE_KEY = 2;

    public ByteBuffer data;
    public int trackId;
    public int subtype;
    public long pts;
    /** Timing stamp the engine tracks the sample by (AcsStatistic). */
    public long perf;

    public static native void nativeClassInit();

    public boolean isConfigFrame() {
        return subtype == SUBTYPE_CONFIG;
    }

    public boolean isKeyFrame() {
        return subtype == SUBTYPE_KEY;
    }
}
