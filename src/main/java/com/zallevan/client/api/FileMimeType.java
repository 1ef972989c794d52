package com.zallevan.client.api;

/** Kind of a file uploaded to a cloud phone: an APK is installed after the upload. */
public enum FileMimeType {
    APK,
    /**
     * Any other file, which is uploaded but not installed.
     */
    FILE
}
