package com.cylara.acsdk.helper;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room and debug commands to the cloud side: frame aspect, kick-out, chat text and extend
 * messages (clipboard and other player extras).
 */
public final class StreamSdkW {
    private StreamSdkW() { }

    /** Asks for a custom frame aspect of width x height. */
    public static void StreamSdkQ(int width, int height) {
        try {
            StreamSdkE(new JSONObject().put("type", "frameAspect").put("width", width).put("height", height));
        } catch (JSONException ignored) {
        }
    }

    /** Asks for the preset frame aspect at index. */
    public static void StreamSdkQ(int index) {
        try {
            StreamSdkE(new JSONObject().put("type", "frameAspect").put("index", index));
        } catch (JSONException ignored) {
        }
    }

    /** Kicks the users out of the room. */
    public static void StreamSdkQ(int[] uids) {
        AcsPlayer.nativeRoomKickOut(uids);
    }

    /** Sends a chat text to the room. */
    public static void StreamSdkE(String text) {
        AcsPlayer.nativeRoomChatText(text);
    }

    /** Sends an extend message. */
    public static void StreamSdkE(JSONObject message) {
        Log.info("RoomCommand", "extend " + message.optString("type"));
        com.cylara.acsdk.adapter.StreamSdkW.StreamSdkU().StreamSdkQ(message);
    }
}
