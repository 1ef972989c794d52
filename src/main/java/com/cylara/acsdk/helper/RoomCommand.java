package com.cylara.acsdk.helper;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room and debug commands to the cloud side: frame aspect, kick-out, chat text and extend
 * messages (clipboard and other player extras).
 */
public final class RoomCommand {
    private RoomCommand() { }

    /** Asks for a custom frame aspect of width x height. */
    public static void setFrameAspect(int width, int height) {
        try {
            // The keys are non-null literals and the values are ints, so the ignored JSONException
            // does not occur here.
            sendExtend(new JSONObject().put("type", "frameAspect").put("width", width).put("height", height));
        } catch (JSONException ignored) {
        }
    }

    /** Asks for the preset frame aspect at index. */
    public static void setFrameAspect(int index) {
        try {
            sendExtend(new JSONObject().put("type", "frameAspect").put("index", index));
        } catch (JSONException ignored) {
        }
    }

    /** Kicks the users out of the room. */
    public static void kickOut(int[] uids) {
        AcsPlayer.nativeRoomKickOut(uids);
    }

    /** Sends a chat text to the room. */
    public static void sendChatText(String text) {
        AcsPlayer.nativeRoomChatText(text);
    }

    /** Sends an extend message. */
    public static void sendExtend(JSONObject message) {
        // optString returns "" when there is no type, so this log line never throws.
        Log.info("RoomCommand", "extend " + message.optString("type"));
        // Extend messages go through the bridge. Kick-out and chat call the player's native
        // methods directly.
        com.cylara.acsdk.adapter.EngineBridge.getInstance().sendExtend(message);
    }
}
