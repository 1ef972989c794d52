/*
 * Java side of a native shared-buffer client for a virtual camera and microphone. connect,
 * disconnect and pushFrame wrap native methods. The native layer reports device state by calling
 * onNotifyCallback, which dispatches to empty hook methods for subclasses to override. pushFrame
 * converts two frame layouts to NV21 before handing frames to native code. Static helpers check
 * whether the system library exists.
 */
package com.tencent.sbc;

import android.content.Context;
import android.os.Build;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.libyuv.LibYUV;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class SharedBufferClient {
    /**
     * Device type codes for connect; onNotifyCallback compares against the same values 0 and 1.
     */
    public static final int kVirCamera = 0;
    public static final int kVirMicrophone = 1;

    public final long mNativeHandle;

    public SharedBufferClient() {
        mNativeHandle = 0L;
    }

    public static native void nativeClassInit();

    public native int nativeGetVirDeviceInfo(MediaInfo mediaInfo);

    public native int nativeGetVirDeviceStatus();

    private native boolean nativeConnect(int param);

    private native void nativeDisconnect();

    private native int nativePushFrame(FrameSample frameSample);

    /**
     * Adds an ABI-specific library path only when the system copy is absent, e.g.
     * "arm64-v8a/libsharedbufferclient.sbc.so".
     */
    public static void addDummyLibIf(Context context, List<String> soList) {
        if (!available(context)) {
            String abi = Build.CPU_ABI;
            soList.add(abi + File.separator + "libsharedbufferclient" + ".sbc" + ".so");
        }
    }

    public static boolean available(Context context) {
        String libName = "/system/lib64/libsharedbufferclient.sbc.so";
        return new File(libName).exists();
    }

    public boolean connect(int deviceType) {
        return nativeConnect(deviceType);
    }

    public void disconnect() {
        // Dropping the buffer makes the next I420 frame allocate a new one sized to that frame.
        this.frameBuffer = null;
        nativeDisconnect();
    }

    public void onNotifyCallback(int deviceType, int status, int param1, int param2, int param3) {
        // Status 1 and 2 both mean the camera opened, with camera id 0 or 1; param1 to param3
        // carry width, height and frame rate.
        if (deviceType == 0) {
            if (status == 0) {
                cameraOnClosed();
            } else if (status == 1) {
                cameraOnOpened(0, param1, param2, param3);
            } else if (status == 2) {
                cameraOnOpened(1, param1, param2, param3);
            }
        } else if (deviceType == 1) {
            if (status == 0) {
                microphoneOnClosed();
            } else if (status == 1) {
                // The microphone uses only param1 and param2, as sample rate and channel count.
                microphoneOnOpened(param1, param2);
            }
        }
    }

    public void cameraOnOpened(int cameraId, int width, int height, int frameRate) {
    }

    public void cameraOnClosed() {
    }

    public void microphoneOnOpened(int sampleRate, int channelCount) {
    }

    public void microphoneOnClosed() {
    }

    /**
     * Direct buffer that receives the NV21 output. It is allocated lazily at the capacity of the
     * first converted frame and reused after that.
     */
    public ByteBuffer frameBuffer;

    public int pushFrame(FrameSample sample) {
        // Type 106 frames are converted with I420ToNV21 into frameBuffer, leaving the caller's
        // data untouched.
        if (sample.type == 106) {
            if (frameBuffer == null) {
                frameBuffer = ByteBuffer.allocateDirect(sample.data.capacity());
            }
            LibYUV.I420ToNV21(sample.data, sample.planeWidth, this.frameBuffer, 0, sample.width, sample.height);
            ByteBuffer oldData = sample.data;
            try {
                // The converted buffer is swapped in only for the native call. The finally block
                // restores the caller's buffer even if the call throws.
                sample.data = frameBuffer;
                return nativePushFrame(sample);
            } finally {
                sample.data = oldData;
            }
        } else if (sample.type == 107) {
            // Type 107 frames are converted in place, so the caller's data is overwritten.
            LibYUV.NV12ToNV21(sample.data, sample.width, sample.height, sample.planeWidth);
        }

        // Any other type is passed through unchanged.
        return nativePushFrame(sample);
    }

}
