package com.cylara.acsdk.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.helper.MtuTester;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.utils.ContextHolder;

import org.json.JSONObject;

/**
 * The one door from the Java side into the streaming engine: launch and quit, input, tracks, room
 * control, files and extend messages.
 */
public final class EngineBridge {
    /** The room session of this player: its token and whether it is the room's admin. */
    public static final class Room {
        public String token;
        public boolean admin;
    }

    private static final EngineBridge INSTANCE = new EngineBridge();
    /**
     * One Room object, reused. Every launch overwrites token and admin, and getRoom returns this
     * same object.
     */
    private final Room room = new Room();
    /**
     * Read and written only inside the synchronized launch.
     */
    private boolean loaded;

    public static EngineBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the engine once, then launches it with the streaming bundle (address, aport, token...);
     * the path MTU to the address is probed alongside and handed to the engine when found.
     */
    public synchronized boolean launch(Context context, Bundle options) {
        // Runs on every launch, before the engine is loaded or started.
        ContextHolder.init(context);
        // Libraries and class registration happen once per process, across quit and relaunch. If
        // either throws, loaded stays false and the next launch tries again.
        if (!loaded) {
            JniNative.loadNativeLibs(context, null);
            JniNative.initClasses();
            loaded = true;
        }
        // An absent token is null and an absent admin is false, by Bundle's defaults.
        room.token = options.getString("token");
        room.admin = options.getBoolean("admin");
        // Writes into the caller's bundle, so the passed options gain decOptimization and
        // playTracks.
        options.putInt("decOptimization", AcsConfigEx.decOptimization);
        options.putInt("playTracks", PlayTracks.playTracks);
        AcsInputEx.applyPushVersion();
        String address = options.getString("address");
        // No address means no probe, and setMtu is called only when onFound reports one.
        if (!TextUtils.isEmpty(address)) {
            new MtuTester(address, false) {
                @Override
                public void onFound(String address, int mtu) {
                    // super.onFound keeps the tester's own handling before the MTU goes to the
                    // engine.
                    super.onFound(address, mtu);
                    AcsPlayer.setMtu(mtu);
                }
            }.start();
        }
        return AcsPlayer.nativeLaunch(options);
    }

    public void quit() {
        AcsPlayer.nativeQuit();
    }

    public void sendInput(AcsInput.KeySample sample) {
        AcsInputEx.nativeHandleKeyEvent(sample);
    }

    public void sendInput(AcsInput.TouchSample sample) {
        AcsInputEx.nativeHandleTouchEvent(sample);
    }

    public void sendInput(AcsInput.SensorSample sample) {
        AcsInputEx.nativeHandleSensorEvent(sample);
    }

    public void sendInput(byte[] data, int type) {
        AcsInputEx.nativeHandleInputEvent(data, type);
    }

    public void sendText(String text) {
        AcsInputEx.nativeHandleTextInput(text);
    }

    public void reportStage(int track, long perf, int stage) {
        AcsStatistic.nativeReport(track, perf, stage);
    }

    /** The codec this device decodes best for a track: H.265 when it has a decoder for it, else H.264. */
    public MediaInfo getBestMediaInfo(int track) {
        MediaInfo info = new MediaInfo();
        // Track 1 (audio) always gets AAC. Any other track gets HEVC only where a video/hevc
        // decoder exists: track 2 on such a device gives HEVC, else H.264.
        info.codec = track == 1 ? MediaInfo.CODEC_AAC
                : MediaHelper.hasDecoder("video/hevc") ? MediaInfo.CODEC_HEVC : MediaInfo.CODEC_H264;
        return info;
    }

    public int submitFile(int id, String path, String shortName, int flags) {
        return AcsPlayer.nativeSubmitFile(id, path, shortName, flags);
    }

    public void sendExtend(JSONObject message) {
        AcsPlayer.extend(message.toString());
    }

    public void setPlayTracks(int tracks) {
        // Stored before the native call, so the next launch carries the same mask.
        PlayTracks.playTracks = tracks;
        AcsPlayer.nativeSetPlayTracks(tracks);
    }

    /** Grants room control to the users. */
    public void grantControl(int[] uids) {
        AcsPlayer.nativeRoomGrantCtrl(uids);
    }

    public void transferAdmin(boolean transferAdmin) {
        AcsPlayer.nativeRoomTransferAdmin(transferAdmin);
    }

    public Room getRoom() {
        return room;
    }
}
