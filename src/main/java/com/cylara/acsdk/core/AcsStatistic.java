package com.cylara.acsdk.core;

/** The engine's per-track statistics (native). */
public final class AcsStatistic {
    /**
     * Holds only static native entry points and is never instantiated.
     */
    private AcsStatistic() { }

    /** Registers the class with the engine (nativeClassInit). */
    public static native void StreamSdkQ();

    /** Reports a sample's timing at a stage of its way through the player. */
    public static native void nativeReport(int track, long perf, int stage);
}
