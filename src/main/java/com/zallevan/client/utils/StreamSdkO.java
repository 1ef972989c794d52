package com.zallevan.client.utils;

/** Stamps a trace upload URL with the time it was sent. */
public final class StreamSdkO {
    public static String StreamSdkW(String url) {
        return url + (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
    }
}
