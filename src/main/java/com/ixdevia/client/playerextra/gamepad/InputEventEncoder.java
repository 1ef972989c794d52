package com.ixdevia.client.playerextra.gamepad;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

/**
 * Packs input events into bytes for the remote side (big-endian); each method writes at off and
 * returns the number of bytes written.
 * Motion: 1, deviceId:int, source:int, action:byte, axis count:byte, then a float per axis of AXES.
 * Key: 2, deviceId:int, action:byte, keyCode:int, repeat:int, metaState:int.
 * Touch: 3, action:byte, action index:byte, pointer count:byte, then id:int, x:int, y:int per pointer.
 */
public final class InputEventEncoder {
    public static final byte TYPE_MOTION = 1;
    public static final byte TYPE_KEY = 2;
    public static final byte TYPE_TOUCH = 3;
    public static final int[] AXES = {
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y
    };

    private InputEventEncoder() { }

    public static int encodeMotionEvent(byte[] buf, int off, MotionEvent event) {
        ByteBuffer out = ByteBuffer.wrap(buf, off, buf.length - off);
        out.put(TYPE_MOTION).putInt(event.getDeviceId()).putInt(event.getSource())
                .put((byte) event.getActionMasked()).put((byte) AXES.length);
        for (int axis : AXES) {
            out.putFloat(event.getAxisValue(axis));
        }
        return out.position() - off;
    }

    public static int encodeKeyEvent(byte[] buf, int off, KeyEvent event) {
        ByteBuffer out = ByteBuffer.wrap(buf, off, buf.length - off);
        out.put(TYPE_KEY).putInt(event.getDeviceId()).put((byte) event.getAction())
                .putInt(event.getKeyCode()).putInt(event.getRepeatCount()).putInt(event.getMetaState());
        return out.position() - off;
    }

    /** Pointer positions are taken relative to (originX, originY), then shifted by the padding. */
    public static int encodeTouchEvent(byte[] buf, int off, MotionEvent event, int originX, int originY,
                                       int paddingX, int paddingY) {
        ByteBuffer out = ByteBuffer.wrap(buf, off, buf.length - off);
        int count = event.getPointerCount();
        out.put(TYPE_TOUCH).put((byte) event.getActionMasked()).put((byte) event.getActionIndex()).put((byte) count);
        for (int i = 0; i < count; i++) {
            out.putInt(event.getPointerId(i))
                    .putInt(Math.round(event.getX(i)) - originX + paddingX)
                    .putInt(Math.round(event.getY(i)) - originY + paddingY);
        }
        return out.position() - off;
    }
}
