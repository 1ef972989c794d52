package com.zallevan.client.player;

/** The RTSA transport interface the client asks for when it opens the stream ("0": none). */
public final class RtsaTransport {
    public static String getInterface() {
        // Always "0", so every stream is opened asking for no RTSA transport.
        return "0";
    }
}
