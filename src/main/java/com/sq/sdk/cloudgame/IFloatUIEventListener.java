package com.sq.sdk.cloudgame;

/** Events of the player's float UI (FloatUIConfig.floatUIEventListener). */
public interface IFloatUIEventListener {
    /** The player's back key asked to leave the cloud phone; value is the text of the button chosen. */
    int EVENT_EXIT_CHOSEN = 1;

    /**
     * Runs on the main thread, from the exit dialog's button clicks.
     */
    void onFloatUIEvent(int event, String value);
}
