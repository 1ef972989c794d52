/*
 * Tests the camera and microphone devices by encoding request frames, letting the proto that
 * device.createProto returns for each command decode and process them, and checking the reply
 * header plus the callbacks recorded in events. Frames that a device pushes on its own go through
 * the engine player that EngineShadows replaces, and they collect in EngineShadows.sent, which
 * clear empties before each test.
 */
package com.huawei.cph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylara.acsdk.adapter.EngineShadows;
import com.cylara.acsdk.core.FrameSample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineShadows.Player.class)
public class VmiDeviceTest {
    /**
     * Filled in call order by the anonymous callbacks, so the tests can check both what was
     * reported and the order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void clear() {
        EngineShadows.sent.clear();
    }

    private static ByteBuffer request(int cmd, int type, int id, byte[] payload) {
        // The header is 16 bytes: int total length, short 1, shorts for command, type and id, and
        // int 7 as the sequence; with an empty payload the length field is 16.
        ByteBuffer b = ByteBuffer.allocate(16 + payload.length);
        b.putInt(16 + payload.length).putShort((short) 1).putShort((short) cmd).putShort((short) type).putShort((short) id).putInt(7).put(payload);
        // flip sets the limit to the bytes written and rewinds, so decode reads from the header's
        // start.
        b.flip();
        return b;
    }

    /** Answers one request as the cloud-phone SDK does: the proto for its command decodes it and writes the reply. */
    private static ByteBuffer answer(VmiDevice device, int cmd, int type, int id, byte[] payload) {
        VmiProto proto = device.createProto(cmd);
        proto.decode(request(cmd, type, id, payload));
        ByteBuffer out = ByteBuffer.allocate(64 * 1024);
        // process writes the reply into the 64 KiB buffer, and flip then leaves the buffer ready
        // to read from its first byte.
        proto.process(out);
        out.flip();
        return out;
    }

    /** Checks the reply header (length, command, sequence kept) and returns it at its payload. */
    private static ByteBuffer reply(ByteBuffer r, int length, int command) {
        assertEquals(length, r.getInt());
        r.getShort();
        assertEquals(command, r.getShort());
        r.getInt();
        // Replies to requests carry the request's sequence 7 back; the pushed frames, commands 8
        // and 16, have a value there that is not checked.
        if (command != 8 && command != 16) assertEquals(7, r.getInt()); else r.getInt();
        return r;
    }

    @Test
    public void cameraAnswersCommandsAndSendsFrames() {
        VmiCamera cam = new VmiCamera() {
            public String getCameraCapabilities(int id) { return null; }
            public void cameraOnOpened(int id, int w, int h, int o) { events.add("open " + id + " " + w + "x" + h + " " + o); }
            public void cameraOnClosed() { events.add("closed"); }
        };
        ByteBuffer r = answer(cam, 1, 1, 0, new byte[0]);
        // Checking the length against remaining proves that the header's length covers the whole
        // reply; after it comes a status short of 0 and the parameter text.
        ByteBuffer params = reply(r, r.remaining(), 0x1001);
        assertEquals(0, params.getShort());
        byte[] text = new byte[params.remaining()];
        params.get(text);
        assertTrue(new String(text).startsWith("preview-size=1280x720;"));

        // 18 is the 16-byte header plus the status short; the NUL-terminated parameter text
        // updates previewWidth to 640.
        assertEquals(0, reply(answer(cam, 2, 1, 0, "preview-size=640x480\0".getBytes()), 18, 0x1002).getShort());
        assertEquals(640, cam.previewWidth);

        // Command 4 for camera 1 carries the shorts 640, 480 and 90, which reach cameraOnOpened as
        // "open 1 640x480 90".
        reply(answer(cam, 4, 1, 1, ByteBuffer.allocate(6).putShort((short) 640).putShort((short) 480).putShort((short) 90).array()), 18, 0x1004);
        assertEquals("open 1 640x480 90", events.get(0));

        ByteBuffer info = reply(answer(cam, 3, 1, 1, new byte[0]), 21, 0x1003);
        assertEquals(0, info.getShort());
        assertEquals(1, info.get());
        assertEquals(270, info.getShort());

        FrameSample frame = new FrameSample();
        frame.data = ByteBuffer.wrap(new byte[]{9, 8, 7, 6});
        cam.sendFrame(frame);
        ByteBuffer f = EngineShadows.sent.get(0);
        assertEquals(1, f.getShort(10)); // the opened camera's id
        // 20 is the 16-byte header plus the four frame bytes, of which the first is 9.
        assertEquals(9, reply(EngineShadows.sent.remove(0), 20, 8).get());
        assertEquals(4, frame.data.remaining()); // the caller's buffer is left as it was

        reply(answer(cam, 5, 1, 1, new byte[0]), 18, 0x1005);
        assertEquals("closed", events.get(1));

        // An unknown command gets no proto, and no reply was pushed apart from the frame removed
        // above.
        assertNull(cam.createProto(6));
        assertTrue(EngineShadows.sent.isEmpty());
    }

    @Test
    public void microphoneOpensWithTheLastParameters() {
        VmiMicrophone mic = new VmiMicrophone() {
            public void microphoneOnOpened(int rate, int channels) { events.add("open " + rate + " " + channels); }
            public void microphoneOnClosed() { events.add("closed"); }
        };
        // (short) 48000 wraps to -17536, yet the callback reports 48000, so the device reads this
        // field back as an unsigned 16-bit value.
        byte[] params = ByteBuffer.allocate(8).putShort((short) 1).putShort((short) 4096).putShort((short) 48000).putShort((short) 12).array();
        reply(answer(mic, 3, 2, 0, params), 18, 0x1003);
        // Open comes after the parameter command and uses its values, giving "open 48000 2".
        reply(answer(mic, 1, 2, 0, new byte[0]), 20, 0x1001);
        assertEquals("open 48000 2", events.get(0));

        FrameSample pcm = new FrameSample();
        pcm.data = ByteBuffer.wrap(new byte[]{1, 2});
        mic.sendFrame(pcm);
        // 18 is the header plus two PCM bytes; the absolute index 17 is the second byte, 2.
        assertEquals(2, reply(EngineShadows.sent.remove(0), 18, 16).get(17));
        answer(mic, 2, 2, 0, new byte[0]);
        assertEquals("closed", events.get(1));
    }
}
