package com.sq.sdkhotfix.consts;

/** Default file names inside a patch directory filesDir/<configName>/. */
public class HotFixConstants {
    /**
     * JarLoader uses this file when the fix config names no jar.
     */
    public static final String PATCH_DEX_JAR = "patch.jar";
    public static final String SKIN_NAME = "skin.apk";
}
