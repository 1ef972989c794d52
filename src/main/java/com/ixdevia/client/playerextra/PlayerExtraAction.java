package com.ixdevia.client.playerextra;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An extra data channel carried by the player's extend messages. Each action has a message type;
 * once started, remote messages of that type reach its onPartReceived through dispatch, and it
 * answers through its sender.
 */
public class PlayerExtraAction {
    public interface MessageSender {
        void send(JSONObject message);
    }

    private static final Map<String, PlayerExtraAction> STARTED = new ConcurrentHashMap<>();

    public String actionType;
    public final MessageSender sender;

    public PlayerExtraAction(MessageSender sender) {
        this.sender = sender;
    }

    public void onPartReceived(JSONObject data) {
    }

    public void start() {
        STARTED.put(actionType, this);
    }

    public void stop() {
        STARTED.remove(actionType, this);
    }

    /** Hands a remote message to the started action of its "type"; false when none takes it. */
    public static boolean dispatch(JSONObject message) {
        PlayerExtraAction action = STARTED.get(message.optString("type"));
        if (action == null) {
            return false;
        }
        action.onPartReceived(message);
        return true;
    }
}
