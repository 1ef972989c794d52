/*
 * Holds one native renderer handle, created by the first openTrack, and a per-track Bundle of the
 * configuration merged so far. The calls run in order: open, configure, render, then closeTrack or
 * release. render refuses a track that has not been configured. Tracks skipped by the mode are
 * checked on every call, so a mode change takes effect at the next configTrack or render.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceView;

import com.cylara.acsdk.core.StreamSample;

/**
 * The engine's track renderer: tracks (1 audio, 2 video) are opened, configured and fed samples;
 * video goes to the bound surface. In video-only mode the audio track is not configured or fed.
 * Decoding is the engine's (native).
 */
public class StreamSdkW {
    public static final int MODE_AV = 901;
    public static final int MODE_VIDEO_ONLY = 902;

    /**
     * Keyed by track id; an empty Bundle marks a track that is open but not yet configured.
     */
    public final SparseArray<Bundle> tracks = new SparseArray<>();
    public int mode = MODE_AV;
    public Surface surface;
    /**
     * Zero when no native renderer exists, before the first openTrack and after release.
     */
    private long handle;

    /**
     * Re-opening a track replaces its Bundle with an empty one, so it must be configured again
     * before render accepts samples.
     */
    public void openTrack(int track) {
        if (handle == 0) {
            handle = nativeCreate();
        }
        tracks.put(track, new Bundle());
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The surface is handed to the native side with whatever handle is current, which is 0 if no
     * track has been opened yet.
     */
    public void setSurfaceView(SurfaceView view) {
        surface = view != null ? view.getHolder().getSurface() : null;
        nativeSetSurface(handle, surface);
    }

    /**
     * Only the new keys go to the native side; the merged Bundle is kept so that render can tell
     * that the track was configured.
     */
    public boolean configTrack(int track, Bundle config) {
        Bundle current = tracks.get(track);
        if (current == null || skipped(track)) {
            return false;
        }
        current.putAll(config);
        return nativeConfig(handle, track, config);
    }

    public boolean render(int track, StreamSample sample) {
        Bundle config = tracks.get(track);
        // Returns false without touching the native side if the track is not open, has no
        // configuration, or is the audio track in video-only mode.
        if (config == null || config.isEmpty() || skipped(track)) {
            return false;
        }
        return nativeRender(handle, track, sample);
    }

    public void closeTrack(int track) {
        tracks.remove(track);
        nativeDeinit(handle, track);
    }

    /**
     * Clearing the handle lets a later openTrack create a new native renderer.
     */
    public void release() {
        nativeRelease(handle);
        handle = 0;
    }

    private boolean skipped(int track) {
        return track == 1 && mode == MODE_VIDEO_ONLY;
    }

    private static native long nativeCreate();

    private static native void nativeSetSurface(long handle, Surface surface);

    private static native boolean nativeConfig(long handle, int track, Bundle config);

    private static native boolean nativeRender(long handle, int track, StreamSample sample);

    private static native void nativeDeinit(long handle, int track);

    private static native void nativeRelease(long handle);
}
