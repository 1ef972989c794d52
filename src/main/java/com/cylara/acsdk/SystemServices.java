/*
 * Static getters fetching AudioManager and LocationManager from ContextHolder's context on each
 * call; each cast matches its service constant.
 */
package com.cylara.acsdk;

import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;

import com.cylara.utils.ContextHolder;

/** System services the engine uses, from the held application context. */
public final class SystemServices {
    /**
     * Private constructor: only the static getters are used.
     */
    private SystemServices() { }

    public static AudioManager getAudioManager() {
        return (AudioManager) ContextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static LocationManager getLocationManager() {
        return (LocationManager) ContextHolder.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
