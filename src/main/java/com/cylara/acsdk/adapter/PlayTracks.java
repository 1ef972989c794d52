package com.cylara.acsdk.adapter;

/** The tracks being played, as a mask: bit 1 audio, bit 2 video. */
public final class PlayTracks {
    /**
     * 3 sets both bits: audio and video. Package-private, so only classes in this package change
     * it.
     */
    static int playTracks = 3;

    private PlayTracks() { }

    public static int get() {
        return playTracks;
    }
}
