package com.cylara.acsdk.core;

/** A track's format as the engine describes it. */
public class MediaInfo {
    /** Engine codec ids: H.264 and AAC as the RTMP player configures them; H.265 next to H.264. */
    public static final int CODEC_H264 = 0x1F;
    /**
     * These are engine ids, not MediaFormat MIME strings, so they must match the engine's values.
     */
    public static final int CODEC_HEVC = 0x20;
    public static final int CODEC_AAC = 0x3D;

    public int codec;
    public int width;
    public int height;
    public int sampleRate;
    public int channels;

    public static native void nativeClassInit();
}
