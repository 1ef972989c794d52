package com.cylara.acsdk.codec;

/** The engine's codec bridge (native). */
public final class JniCodec {
    private JniCodec() { }

    /**
     * Native; the engine's library must be loaded before this is called.
     */
    public static native void nativeClassInit();
}
