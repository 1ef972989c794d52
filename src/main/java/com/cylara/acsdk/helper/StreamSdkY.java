package com.cylara.acsdk.helper;

import android.os.Handler;
import android.os.Looper;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.utils.Log;

/**
 * Handles the engine's decoder-switch status (33): logs its message and asks for a key frame
 * after the given delay, so the new decoder starts from a whole picture.
 */
public final class StreamSdkY {
    private static final StreamSdkY INSTANCE = new StreamSdkY();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static StreamSdkY StreamSdkQ() {
        return INSTANCE;
    }

    public void StreamSdkQ(String message) {
        Log.info("DecoderSwitch", String.valueOf(message));
    }

    public void StreamSdkQ(int delayMs) {
        handler.postDelayed(AcsPlayer::nativeRequestIframe, delayMs);
    }
}
