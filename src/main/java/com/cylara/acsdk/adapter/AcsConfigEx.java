package com.cylara.acsdk.adapter;

/** Engine settings the client decides before launch, and the engine's producer description. */
public final class AcsConfigEx {
    /** 1 when the cloud side supports the decoder optimisation; passed on at launch. */
    public static int decOptimization;

    private AcsConfigEx() { }

    /**
     * Only later launches see the new value, because launch copies it into that launch's options.
     */
    public static void setDecOptimization(int value) {
        decOptimization = value;
    }

    /** JSON {"producer":{"general":{"version":"x.y"}}} of the engine build. */
    public static native String nativeGetPushProducer();

    /** Registers the class with the engine (nativeClassInit). */
    public static native void StreamSdkE();
}
