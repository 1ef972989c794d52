package com.cylara.acsdk.core;

import java.nio.ByteBuffer;

/** A raw frame (camera picture or microphone audio) going to the engine. */
public class FrameSample {
    /** I420 picture, planes of planeWidth stride. */
    public static final int TYPE_I420 = 106;
    /** NV12 picture. */
    public static final int TYPE_NV12 = 107;

    public ByteBuffer data;
    public int type;
    public int planeWidth;
    public int width;
    public int height;
    public long timestamp;

    public static native void nativeClassInit();
}
