package com.cylara.acsdk.core;

/** The engine's session slot (AcsPlayer.nativeSlotinfo). */
public class Slot {
    /**
     * This is a plain holder that the engine fills. Nothing here checks the values.
     */
    public int id;
    public String address;
    public int port;

    public static native void nativeClassInit();
}
