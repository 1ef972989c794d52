// Stand-in for the Huawei cloud-phone SDK's virtual device message base class (outside code, not
// served): the header fields and the methods that VmiCamera's and VmiMicrophone's messages use.
package com.huawei.cph;

import java.nio.ByteBuffer;

/**
 * One message of the cloud phone's virtual device protocol (big-endian). The 16-byte header:
 * length:int (all bytes, header included), version:short, command:short (a reply sets bit 0x1000),
 * deviceType:short (1 camera, 2 microphone), deviceId:short, sequence:int (a reply keeps its
 * request's). Subclasses add their payload after it and answer a request in process.
 */
public class VmiProto {
    public static final int HEADER_SIZE = 16;

    public int length = HEADER_SIZE;
    public short version = 1;
    public short command;
    public short deviceType;
    public short deviceId;
    public int sequence;

    public void encode(ByteBuffer data) {
        data.putInt(length).putShort(version).putShort(command).putShort(deviceType).putShort(deviceId).putInt(sequence);
    }

    public void decode(ByteBuffer data) {
        length = data.getInt();
        version = data.getShort();
        command = data.getShort();
        deviceType = data.getShort();
        deviceId = data.getShort();
        sequence = data.getInt();
    }

    public String describeRequest() {
        return getClass().getSimpleName();
    }

    public String describeResponse() {
        return getClass().getSimpleName();
    }

    /** Writes the reply into data and returns its end position. */
    public int process(ByteBuffer data) {
        return data.position();
    }
}
