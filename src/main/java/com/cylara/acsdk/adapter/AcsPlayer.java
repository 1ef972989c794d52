/*
 * Holds a native handle allocated at construction and offers entry points that forward media,
 * recording, status and control events to three optional callback interfaces. The static natives
 * drive the session itself (launch, pause, stop, camera and microphone, room control) and need no
 * instance. Every media and status entry point catches Exception and logs it, so a failing
 * callback never propagates to the caller. The play hooks call playCallback with no null check, so
 * it must be set before they run, while the record and control hooks skip a null callback.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.helper.DecoderSwitch;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.utils.Log;

import org.json.JSONObject;

public final class AcsPlayer {
    /**
     * Index 0 is empty, 1 is "a" and 2 is "v"; track ids are used as indexes into this array.
     */
    public static final String[] trackPrefixes = new String[] { "", "a", "v" };

    /**
     * Receives the inmedia hooks and statusCallback, keyed by the track id.
     */
    public interface PlayCallback {
        void onInit(int track, MediaInfo mi);
        void onDeinit(int track);
        void onProcess(int track, StreamSample ss);
        void onStatus(int track, int code, AcsArgs args);
    }

    /**
     * Receives the outmedia hooks; onInit gets the config already parsed from the string passed to
     * outmediaInit.
     */
    public interface RecordCallback {
        void onInit(int track, JSONObject config);
        void onStart(int track);
        void onDeinit(int track);
    }

    /**
     * Receives key and touch samples relayed by onKeyEvent and onTouchEvent, only when set.
     */
    public interface CtrlCallback {
        void onKeyEvent(AcsInput.KeySample keyState);
        void onTouchEvent(AcsInput.TouchSample touchState);
    }

    public PlayCallback playCallback;
    public RecordCallback recordCallback;
    
    public CtrlCallback ctrlCallback;
    /**
     * Set once from nativeAlloc in the constructor and fixed for the object's lifetime.
     */
    public final long mNativeHandle;

    public static class AcsArgs {
        public int code;
        public int value;
        public Object data;
        public String msg;

        public static native void nativeClassInit();

        @Override
        public AcsArgs clone() {
            AcsArgs args = new AcsArgs();
            args.code  = code;
            args.value = value;
            args.data  = data;
            args.msg   = msg;
            return args;
        }

        @Override
        public String toString() {
            // Comma-joined, with null fields printed as "null"; for example code 1, value 2, data
            // null and msg "x" give "1,2,null,x".
            return code + "," + value + "," + data + "," + msg;
        }
    }

    public static native void nativeClassInit();

    /**
     * Runs each class's native initialiser in a fixed sequence; JniNative.initClasses calls it
     * after JniNative.nativeClassInit.
     */
    public static void initNativeClasses() {
        nativeClassInit();
        AcsArgs.nativeClassInit();
        AcsConfigEx.StreamSdkE();
        AcsInput.StreamSdkW();
        AcsStatistic.StreamSdkQ();
        MediaInfo.nativeClassInit();
        MediaHelper.nativeClassInit();
        Slot.nativeClassInit();
        FrameSample.nativeClassInit();
        StreamSample.nativeClassInit();
    }

    private native long nativeAlloc();

    private native void nativeFree();
    public native void nativeInit();
    public native void nativeDeinit();

    public static native void nativeSetInputIdle(int secs);
    public static native boolean nativeLaunch(Bundle options);
    public static native boolean nativePause(boolean suspend);
    public static native void nativeQuit();

    public static native boolean nativeIs32bit();
    public static native StreamSample nativeMakeFakeStream();
    public static native void nativeSetmtu(int mtu);
    
    public static native void nativeNotifyFirstFrame();
    public static native int nativeSeqTaskSelfCheck(int type);
    public static native int nativeSubmitFile(int id, String path, String shortName, int flags);
    public static native void nativeRequestIframe();
    public static native Slot nativeSlotinfo();
    public static native void nativeSetPlayTracks(int tracks);
    public static native int nativeSendStream(int track, StreamSample ss);
    public static native void nativeReqProfile(int flag);
    public static native void nativeStop(int code, String reason);
    public static native void nativeSetWndsize(int width, int height);
    
    public static native int nativeCameraOpen(int index, MediaInfo mi, int captureInterval);
    public static native int nativeCameraClose();
    public static native int nativeMicrophoneOpen(MediaInfo mi, int captureInterval);
    public static native int nativeMicrophoneClose();
    public static native void nativeRoomTransferAdmin(boolean bAcquire);
    public static native void nativeRoomAcquireCtrl();
    public static native void nativeRoomGrantCtrl(int[] uids);
    public static native void nativeRoomChatText(String message);
    public static native void nativeRoomKickOut(int[] uids);

    public static void extend(String json) {
        // TextUtils.isEmpty treats null and "" alike, so neither reaches nativeExtend2.
        if (!TextUtils.isEmpty(json)) {
            nativeExtend2(json);
        }
    }
    public static void setMtu(int mtu) {
    	// Values of 28 or less are ignored without any message; for example 1400 is forwarded,
    	// while 20 leaves the previous setting unchanged.
    	if(mtu>28){
    		nativeSetmtu(mtu);
    	}
    		
    }
    
    public void setPlayCallback(PlayCallback callback) {
        playCallback = callback;
    }
    public void setRecordCallback(RecordCallback callback) {
        recordCallback = callback;
    }

    public void setCtrlCallback(CtrlCallback callback) {
        ctrlCallback = callback;
    }
    public static native void nativeExtend2(String json);

    public AcsPlayer() {
        mNativeHandle = nativeAlloc();
    }

    public void inmediaInit(int track, MediaInfo mi) {
        try {
            // With playCallback unset this call throws, and the catch below only logs it.
            playCallback.onInit(track, mi);
        }
        catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }
    }

    public void inmediaDeinit(int track) {
        try {
            playCallback.onDeinit(track);
        }
        catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }
    }

    public void inmediaProcess(int track, StreamSample ss) {
        try {
            playCallback.onProcess(track, ss);
        }
        catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
            // Besides logging, a failed process callback reports stage 5 for the track with the
            // sample's perf data.
            EngineBridge.getInstance().reportStage(track, ss.perf, 5);
        }
    }

    public void outmediaInit(int track, String url) {
        try {
            if (recordCallback != null) {
                // The url argument is parsed as JSON; if it is malformed, JSONException is caught
                // and logged and onInit is not called.
                recordCallback.onInit(track, new JSONObject(url));
            }
        }
        catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }
    }

    public void outmediaStart(int track) {
        try {
            if (recordCallback != null) {
                recordCallback.onStart(track);
            }
        }
        catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }
    }

    public void outmediaDeinit(int track) {
        try {
            if (recordCallback != null) {
                recordCallback.onDeinit(track);
            }
        }
        catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }
    }

    public void statusCallback(int track, int code, AcsArgs args) {
        try {
            if (args.code == 33) {
                DecoderSwitch.getInstance().logMessage(args.msg);
                // For code 33 the top bit of value is a flag and the other 31 bits pick the
                // argument; for example 0x80000005 has the flag set and low bits 5, giving
                // requestKeyFrame(32), while 0x80000000 gives requestKeyFrame(1000) and 0x00000005
                // requests nothing.
                if ((args.value & 0x80000000) != 0) {
                    DecoderSwitch.getInstance().requestKeyFrame((args.value & 0x7FFFFFFF) > 0 ? 32 : 1000);
                }
            }
            else {
                // track indexes trackPrefixes: 0 is the session, 1 audio and 2 video.
                // (the status code itself may be any value)
                Log.info("AcsPlayer", "[%s], id:%d, args:%s",
                         trackPrefixes[track], track, args.toString());
            }

            // Runs for every status, including code 33, after the logging above.
            playCallback.onStatus(track, code, args);
        }
        catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }
    }

    public void onKeyEvent(AcsInput.KeySample keyState) {
        if (ctrlCallback != null) {
        	ctrlCallback.onKeyEvent(keyState);
        }
    }

    public void onTouchEvent(AcsInput.TouchSample touchState) {
        if (ctrlCallback != null) {
        	ctrlCallback.onTouchEvent(touchState);
        }
    }

	
}
