package com.cylara.acsdk;

import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;

import com.cylara.utils.ContextHolder;

/** System services the engine uses, from the held application context. */
public final class StreamSdkQ {
    private StreamSdkQ() { }

    public static AudioManager StreamSdkW() {
        return (AudioManager) ContextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static LocationManager StreamSdkT() {
        return (LocationManager) ContextHolder.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
