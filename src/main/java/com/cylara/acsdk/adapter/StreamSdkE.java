package com.cylara.acsdk.adapter;

/** The tracks being played, as a mask: bit 1 audio, bit 2 video. */
public final class StreamSdkE {
    static int playTracks = 3;

    private StreamSdkE() { }

    public static int StreamSdkZ() {
        return playTracks;
    }
}
