package com.zallevan.client.utils.upload;

/** Where an upload task stands: sending, waiting for the phone to install the APK, done, failed. */
public enum UploadState {
    UPLOADING,
    /**
     * Sending is over; the task now waits for the phone's install.
     */
    INSTALLING,
    DONE,
    FAILED
}
