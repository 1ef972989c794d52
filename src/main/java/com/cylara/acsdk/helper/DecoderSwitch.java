package com.cylara.acsdk.helper;

import android.os.Handler;
import android.os.Looper;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.utils.Log;

/**
 * Handles the engine's decoder-switch status (33): logs its message and asks for a key frame
 * after the given delay, so the new decoder starts from a whole picture.
 */
public final class DecoderSwitch {
    private static final DecoderSwitch INSTANCE = new DecoderSwitch();
    /**
     * Because this handler uses the main looper, the key-frame request always runs on the UI
     * thread, whichever thread asked.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static DecoderSwitch getInstance() {
        return INSTANCE;
    }

    public void logMessage(String message) {
        // String.valueOf logs a null message as "null" instead of throwing.
        Log.info("DecoderSwitch", String.valueOf(message));
    }

    public void requestKeyFrame(int delayMs) {
        // Each call posts its own request and does not cancel earlier ones.
        handler.postDelayed(AcsPlayer::nativeRequestIframe, delayMs);
    }
}
