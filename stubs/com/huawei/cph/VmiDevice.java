// Stand-in for the Huawei cloud-phone SDK's virtual device base class (outside code, not served):
// what VmiCamera and VmiMicrophone call and override.
package com.huawei.cph;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;

import java.nio.ByteBuffer;

/**
 * A virtual device of the cloud phone. The SDK answers each command with the VmiProto that
 * createProto makes for its id; the device's frames go to the cloud phone on the engine's stream
 * track TRACK_BASE + deviceType.
 */
public abstract class VmiDevice {
    private static final int TRACK_BASE = 16;

    public final String TAG;
    private final int track;

    public VmiDevice(String tag, int deviceType) {
        this.TAG = tag;
        this.track = TRACK_BASE + deviceType;
    }

    public abstract VmiProto createFrameData(ByteBuffer data);

    public abstract VmiProto createProto(int cmdId);

    public abstract boolean sendFrame(FrameSample data);

    public abstract boolean sendFrame(StreamSample data);

    /** Wraps a frame's bytes in the device's frame message and sends it; the caller's buffer is not moved. */
    public boolean injectData(ByteBuffer data) {
        if (data == null) {
            return false;
        }
        StreamSample sample = new StreamSample();
        sample.trackId = track;
        sample.data = ByteBuffer.allocateDirect(VmiProto.HEADER_SIZE + data.remaining());
        createFrameData(data.duplicate()).encode(sample.data);
        return AcsPlayer.nativeSendStream(sample.trackId, sample) >= 0;
    }
}
