package com.cylara.acsdk.gles;

/** The engine's EGL renderer (native). */
public final class EglRender {
    /**
     * Holds only static native entry points and is never instantiated.
     */
    private EglRender() { }

    public static native void nativeClassInit();
}
