// Stand-in for the Huawei cloud-phone SDK's virtual device base class (outside code, not served):
// what VmiCamera and VmiMicrophone call and override, and the command hand-on that the player's
// device-track samples go through.
package com.huawei.cph;

import android.util.SparseArray;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

/**
 * A virtual device of the cloud phone. Its messages travel on the engine's stream track
 * TRACK_BASE + deviceType both ways: commands arrive through dispatch (the player hands on the
 * samples of that track), each is answered by the VmiProto its command id makes, and the reply
 * and the device's frames go back through send.
 */
public abstract class VmiDevice {
    public static final int TRACK_BASE = 16;
    public static final int MAX_REPLY = 64 * 1024;
    private static final SparseArray<VmiDevice> DEVICES = new SparseArray<>();

    public final String TAG;
    public final int deviceType;

    public VmiDevice(String tag, int deviceType) {
        this.TAG = tag;
        this.deviceType = deviceType;
        synchronized (DEVICES) {
            DEVICES.put(track(), this);
        }
    }

    public abstract VmiProto createFrameData(ByteBuffer data);

    public abstract VmiProto createProto(int cmdId);

    public abstract boolean sendFrame(FrameSample data);

    public abstract boolean sendFrame(StreamSample data);

    public int track() {
        return TRACK_BASE + deviceType;
    }

    /** Hands a sample of a device track to its device; false when no device has the track. */
    public static boolean dispatch(int track, ByteBuffer data) {
        VmiDevice device;
        synchronized (DEVICES) {
            device = DEVICES.get(track);
        }
        return device != null && device.handleCommand(data) != null;
    }

    /** Answers one command message; returns the reply sent, or null for an unknown or bad command. */
    public ByteBuffer handleCommand(ByteBuffer message) {
        ByteBuffer in = message.slice();
        if (in.remaining() < VmiProto.HEADER_SIZE) {
            Log.warn(TAG, "short message " + in.remaining());
            return null;
        }
        VmiProto proto = createProto(in.getShort(6));
        if (proto == null) {
            Log.warn(TAG, "unknown command " + in.getShort(6));
            return null;
        }
        in.limit(Math.max(VmiProto.HEADER_SIZE, Math.min(in.getInt(0), in.limit())));
        try {
            proto.decode(in);
            Log.info(TAG, "<- " + proto.describeRequest());
            ByteBuffer out = ByteBuffer.allocateDirect(MAX_REPLY);
            proto.process(out);
            out.flip();
            Log.info(TAG, "-> " + proto.describeResponse());
            send(out.duplicate());
            return out;
        } catch (RuntimeException e) {
            Log.error(TAG, proto + ": " + e);
            return null;
        }
    }

    /** Wraps a frame's bytes in the device's frame message and sends it; the caller's buffer is not moved. */
    public boolean injectData(ByteBuffer data) {
        if (data == null) {
            return false;
        }
        ByteBuffer out = ByteBuffer.allocateDirect(VmiProto.HEADER_SIZE + data.remaining());
        createFrameData(data.duplicate()).encode(out);
        return send(out);
    }

    /** Sends one message to the cloud phone on the device's track. */
    protected boolean send(ByteBuffer message) {
        StreamSample sample = new StreamSample();
        sample.trackId = track();
        sample.data = message;
        return AcsPlayer.nativeSendStream(sample.trackId, sample) >= 0;
    }
}
