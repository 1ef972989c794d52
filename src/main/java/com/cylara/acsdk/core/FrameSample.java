package com.cylara.acsdk.core;

import java.nio.ByteBuffer;

/** A raw frame (camera picture or microphone audio) going to the engine. */
public class FrameSample {
    /**
     * FrameStatistics counts only the remaining bytes, and a null buffer counts as zero.
     */
    public ByteBuffer data;
    public int type;
    public int planeWidth;
    public int width;
    public int height;
    public long timestamp;

    public static native void nativeClassInit();
}
