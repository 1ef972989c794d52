package com.galravex.lib.network.net;

/**
 * The SDK's settings: the host game's SDK config (loaded by SDKConfigure.preInit from the string
 * resources named after the fields, e.g. "tripartite_channel"), what init and login learn at run
 * time, and the names of the attribution platforms.
 */
public class HttpConstant {
    /* attribution platforms (config "tripartite_channel") and the TikTok union model */
    public static final String TIKTOK_TRIPARTITE = "tiktok";
    /**
     * The config string must equal these values, not the constant names.
     */
    public static final String MONITOR_TRIPARTITE = "kuaishou";
    public static final String GAT_TRIPARTITE = "gdt";
    public static final String UMENG_TRIPARTITE = "umeng";
    public static final String TRACKING_TRIPARTITE = "reyun";
    public static final String TIKTOK_MODEL_UNION = "union";

    /* set by init and login */
    public static String SDK_CHANNEL_ID = "";
    /**
     * Plain statics: each process starts at these defaults, and they hold whatever init or login
     * last wrote.
     */
    public static String SDK_GAME_ID = "";
    public static boolean SDK_IS_REGISTER = false;
    public static String SDK_PACK_NAME = "";
    /* "1" selects the second brand's domain and logo */
    public static String SDK_DOMAIN = "0";

    /* from the host game's config */
    public static String SDK_PROMOTE_ID = "";
    public static String YIDUN_KEY = "";
    public static String CLIENT_ENV = "android";
    public static String SDK_TRIPARTITE = "";
    public static String SDK_TRIPARTITE_MODEL = "";
    /**
     * Stays false unless the host game's config sets it.
     */
    public static boolean LAUNCH_MODEL = false;
    public static String SDK_JL_KEY = "";
    public static String SDK_JL_CHANNEL = "";
    public static String SDK_KS_KEY = "";
    public static String SDK_KS_NAME = "";
    public static String SDK_KS_CHANNEL = "";
    public static String SDK_GDT_ID = "";
    public static String SDK_GDT_KEY = "";
    public static String SDK_UM_KEY = "";
    public static String SDK_UM_CHANNEL = "";
    public static String SDK_RY_KEY = "";
    public static String SDK_RY_CHANNEL = "";

    /* read from the APK's channel data by the attribution module */
    public static String SDK_AD_CHANNEL = "";
    public static String SDK_PROMOTE_INFO = "";
    public static String SDK_PROMOTE_KS = "";
    public static String SDK_PROMOTE_GDT = "";
}
