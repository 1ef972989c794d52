/*
 * Turns Android gamepad input into encoded byte packets for a callback. Each motion or key event
 * goes to GamepadMapping first. Only events it does not consume are encoded by InputEventEncoder
 * into one shared buffer and passed to Callback.onInputEvent along with the encoded length. The
 * mapping can also call onTouchMotionEvent with touch motion, which is encoded as a touch event
 * through the same buffer.
 */
package com.ixdevia.client.playerextra.gamepad;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

public final class GamepadHandler implements GamepadMapping.OnTouchMotionListener {
    public static final String TAG = "GamepadHandler";

    public Callback mCallback;
    public GamepadMapping mGamepadMapping;
    /**
     * One buffer is reused for every event, so the callback must read or copy the data before the
     * next dispatch overwrites it.
     */
    public byte[] mEventsBuffer;

    public GamepadHandler(Context context, String mappingPath, Callback callback) {
        mCallback = callback;
        mEventsBuffer = new byte[1024];
        mGamepadMapping = new GamepadMapping(context, mappingPath, this);
    }

    public void release() {
        mGamepadMapping.release();
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // With no callback set, the event is reported as unhandled.
        if (mCallback == null) {
            return false;
        }

        if (mGamepadMapping.handleMotionEvent(event)) {
            return true;
        }

        // Every motion event the mapping does not take is forwarded and reported as handled,
        // unlike key events.
        int size = InputEventEncoder.encodeMotionEvent(mEventsBuffer, 0, event);
        mCallback.onInputEvent(mEventsBuffer, size);
        return true;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mCallback == null) {
            return false;
        }

        int keyCode = event.getKeyCode();

        if (mGamepadMapping.handleKeyEvent(event)) {
            return true;
        }

        // Keys that are not gamepad buttons, such as volume keys, are left unconsumed.
        if (KeyEvent.isGamepadButton(keyCode)) {
            int size = InputEventEncoder.encodeKeyEvent(mEventsBuffer, 0, event);
            mCallback.onInputEvent(mEventsBuffer, size);
            return true;
        }
        return false;
    }

    @Override
    public void onTouchMotionEvent(MotionEvent event, int paddingX, int paddingY) {
        if (event != null && mCallback != null) {
            // No base offset is applied here; only the padding supplied by the mapping is passed
            // on.
            int size = InputEventEncoder.encodeTouchEvent(mEventsBuffer, 0, event, 0, 0, paddingX, paddingY);
            mCallback.onInputEvent(mEventsBuffer, size);
        }
    }

    public interface Callback {
        void onInputEvent(byte[] data, int size);
    }
}
