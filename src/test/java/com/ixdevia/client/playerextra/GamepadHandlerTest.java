/*
 * GamepadHandler turns gamepad input into byte messages passed to a (data, size) callback, and the
 * test collects them in out. With no mapping path, stick motion becomes type-1 messages and button
 * keys type-2 messages. With a JSON mapping file, a mapped button becomes a type-3 touch at its
 * configured point plus padding.
 */
package com.ixdevia.client.playerextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixdevia.client.playerextra.gamepad.GamepadHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamepadHandlerTest {
    /**
     * Each callback is copied to its first size bytes, so a record keeps the bytes as they were at
     * that moment.
     */
    private final List<byte[]> out = new ArrayList<>();

    /**
     * A null mapping passes a null path; otherwise the JSON goes to a temp file whose path the
     * handler reads.
     */
    private GamepadHandler handler(String mapping) throws Exception {
        String path = null;
        if (mapping != null) {
            File f = File.createTempFile("pad", ".json");
            Files.write(f.toPath(), mapping.getBytes());
            path = f.getPath();
        }
        return new GamepadHandler(RuntimeEnvironment.getApplication(), path, (data, size) -> out.add(Arrays.copyOf(data, size)));
    }

    @Test
    public void stickAndButtonsAreEncoded() throws Exception {
        GamepadHandler pad = handler(null);
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        pc.setAxisValue(MotionEvent.AXIS_Y, -1f);
        // One pointer from device 7 with source SOURCE_JOYSTICK, X at 0.5 and Y at -1.
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        assertTrue(pad.dispatchGenericMotionEvent(stick));
        ByteBuffer m = ByteBuffer.wrap(out.get(0));
        assertEquals(1, m.get());
        assertEquals(7, m.getInt());
        assertEquals(InputDevice.SOURCE_JOYSTICK, m.getInt());
        assertEquals(MotionEvent.ACTION_MOVE, m.get());
        // 43 bytes is 11 bytes of header (type, device, source, action, count) plus eight 4-byte
        // floats, which matches the count byte 8; X and Y come first.
        assertEquals(8, m.get());
        assertEquals(0.5f, m.getFloat(), 0);
        assertEquals(-1f, m.getFloat(), 0);
        assertEquals(43, out.get(0).length);

        // The last argument is the repeat count 2, which the message carries after the action and
        // the keycode.
        assertTrue(pad.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 2)));
        ByteBuffer k = ByteBuffer.wrap(out.get(1));
        assertEquals(2, k.get());
        k.getInt();
        assertEquals(KeyEvent.ACTION_DOWN, k.get());
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, k.getInt());
        assertEquals(2, k.getInt());

        // keys that are not gamepad buttons stay with the platform
        assertFalse(pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(2, out.size());
    }

    @Test
    public void mappedButtonTapsItsPointWithPadding() throws Exception {
        // Keycode 96 is KEYCODE_BUTTON_A; its point 100,200 plus padding 10,20 gives a touch at
        // 110,220.
        GamepadHandler pad = handler("{\"paddingX\":10,\"paddingY\":20,\"keys\":{\"96\":[100,200]}}");
        assertTrue(pad.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0)));
        // A down with repeat count 1 is still consumed but adds no touch, so the tap is one down
        // and one up.
        assertTrue(pad.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1)));
        assertTrue(pad.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0)));
        assertEquals(2, out.size()); // the repeat adds no touch
        ByteBuffer t = ByteBuffer.wrap(out.get(0));
        assertEquals(3, t.get());
        assertEquals(MotionEvent.ACTION_DOWN, t.get());
        t.get();
        assertEquals(1, t.get());
        t.getInt();
        assertEquals(110, t.getInt());
        assertEquals(220, t.getInt());
        // Byte 1 of the second touch is the action, here ACTION_UP.
        assertEquals(MotionEvent.ACTION_UP, out.get(1)[1]);
        pad.release();
    }
}
