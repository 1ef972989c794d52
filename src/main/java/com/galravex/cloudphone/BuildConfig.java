package com.galravex.cloudphone;

/** The build's constants: the "external" flavor (host games outside the platform) in its release build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    /** "pre" is the test environment; any other type is production. */
    public static final String BUILD_TYPE = "release";
    /** "external" also pre-initialises the statistics SDK in initInApplication. */
    public static final String FLAVOR = "external";
}
