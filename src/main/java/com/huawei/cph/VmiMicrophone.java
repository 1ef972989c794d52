/*
 * Serves the microphone side of the same command-and-reply protocol. createProto maps ids 1 to 3
 * to open, close and parameter messages, and any other id to null. SetMicParams stores the sample
 * rate and channel count on this object, and OpenMic later passes those stored values to
 * microphoneOnOpened after encoding its reply; if no parameter request has come first, both are
 * still 0. sendFrame hands sample bytes to injectData, and FrameData wraps raw audio bytes.
 */
package com.huawei.cph;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class VmiMicrophone extends VmiDevice {
    /**
     * Written by SetMicParams through the static setters; both stay 0 until it runs.
     */
    public int sampleRate;
    public int channelCount;

    public abstract void microphoneOnOpened(int sampleRate, int channelCount);

    public abstract void microphoneOnClosed();

    public VmiMicrophone() {
        super("VmiMicrophone", 2);
    }

    @Override
    public VmiProto createFrameData(ByteBuffer data) {
        return new FrameData(data);
    }

    @Override
    public VmiProto createProto(int cmdId) {
        switch (cmdId) {
            case 1:
                return new OpenMic();
            case 2:
                return new CloseMic();
            case 3:
                return new SetMicParams();
            default:
                return null;
        }
    }

    @Override
    public boolean sendFrame(FrameSample data) {
        return injectData(data.data);
    }

    @Override
    public boolean sendFrame(StreamSample data) {
        return injectData(data.data);
    }

    public static int getSampleRate(VmiMicrophone microphone) {
        return microphone.sampleRate;
    }

    public static int getChannelCount(VmiMicrophone microphone) {
        return microphone.channelCount;
    }

    public static int setSampleRate(VmiMicrophone microphone, int value) {
        microphone.sampleRate = value;
        return value;
    }

    public static int setChannelCount(VmiMicrophone microphone, int value) {
        microphone.channelCount = value;
        return value;
    }

    /**
     * Being static, it takes no device id from instance state: every frame carries command 16 and
     * deviceId 0.
     */
    public static class FrameData extends VmiProto {
        public final ByteBuffer payload;

        public FrameData(ByteBuffer payload) {
            version = 1;
            command = 16;
            deviceType = 2;
            deviceId = 0;
            this.payload = payload;
        }

        /**
         * As with the camera frame, the payload's remaining bytes set the length and are consumed
         * by put. The buffer is then flipped so it can be read from position 0.
         */
        @Override
        public void encode(ByteBuffer data) {
            length = HEADER_SIZE + payload.remaining();
            super.encode(data);
            ((Buffer) data.put(payload)).flip();
        }
    }

    public class OpenMic extends VmiProto {
        public short status;
        public short reserved;

        @Override
        public void encode(ByteBuffer data) {
            command |= 0x1000;
            // 20 is the header part plus the 2-byte status and the 2-byte reserved fields.
            length = 20;
            super.encode(data);
            data.putShort(status);
            data.putShort(reserved);
        }

        @Override
        public String describeResponse() {
            return this + "," + status + "," + reserved;
        }

        @Override
        public int process(ByteBuffer data) {
            // The callback runs in finally after the reply is encoded, reading the rate and
            // channel count an earlier SetMicParams stored.
            try {
                status = 0;
                reserved = 0;
                encode(data);
                return data.position();
            } finally {
                microphoneOnOpened(getSampleRate(VmiMicrophone.this), getChannelCount(VmiMicrophone.this));
            }
        }
    }

    public class CloseMic extends VmiProto {
        public short status;

        @Override
        public void encode(ByteBuffer data) {
            command |= 0x1000;
            length = 18;
            super.encode(data);
            data.putShort(status);
        }

        @Override
        public String describeResponse() {
            return this + "," + status;
        }

        @Override
        public int process(ByteBuffer data) {
            // microphoneOnClosed runs in finally, so it fires even if encoding the reply throws.
            try {
                status = 0;
                encode(data);
                return data.position();
            } finally {
                microphoneOnClosed();
            }
        }
    }

    public class SetMicParams extends VmiProto {
        public short format;
        public short bufferSize;
        public int sampleRate;
        public short channelConfig;
        public short status;

        @Override
        public void decode(ByteBuffer data) {
            // Reads four 2-byte fields after the header; the reply echoes none of them, only
            // status.
            super.decode(data);
            format = data.getShort();
            bufferSize = data.getShort();
            // sample rate is sent as an unsigned 16-bit value
            sampleRate = data.getShort() & 0xFFFF;
            channelConfig = data.getShort();
        }

        @Override
        public String describeRequest() {
            return this + "," + format + "," + bufferSize + "," + sampleRate + "," + channelConfig;
        }

        @Override
        public void encode(ByteBuffer data) {
            command |= 0x1000;
            length = 18;
            super.encode(data);
            data.putShort(status);
        }

        @Override
        public String describeResponse() {
            return this + "," + status;
        }

        @Override
        public int process(ByteBuffer data) {
            // The masked rate is stored as is; for example, a raw field of 0xAC44 reads as 44100.
            // Only a channelConfig of 12 maps to 2 channels; any other value gives 1.
            setSampleRate(VmiMicrophone.this, sampleRate);
            setChannelCount(VmiMicrophone.this, channelConfig == 12 ? 2 : 1);
            status = 0;
            encode(data);
            return data.position();
        }
    }
}
