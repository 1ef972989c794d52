package com.cylara.acsdk.core;

/** Reads the play-track mask: bit 1 audio, bit 2 video. */
public final class AcsCore {
    public static final int TRACK_AUDIO = 1;
    public static final int TRACK_VIDEO = 2;

    private AcsCore() { }

    public static boolean hasAudio(int tracks) {
        // Mask 3 has both tracks and 0 has neither. Higher bits are ignored here.
        return (tracks & TRACK_AUDIO) != 0;
    }

    public static boolean hasVideo(int tracks) {
        return (tracks & TRACK_VIDEO) != 0;
    }
}
