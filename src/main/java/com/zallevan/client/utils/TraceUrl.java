package com.zallevan.client.utils;

/** Stamps a trace upload URL with the time it was sent. */
public final class TraceUrl {
    public static String stamp(String url) {
        // Uses & when a query already exists, e.g. a?x=1 becomes a?x=1&t=<millis>.
        return url + (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
    }
}
