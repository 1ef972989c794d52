package com.cylara.acsdk.media;

/** Handles one named command sent to a CommandTarget. */
public interface CommandHandler {
    /**
     * This runs on the sender's thread with the message exactly as sent, which may be null.
     */
    void handle(Object message);
}
