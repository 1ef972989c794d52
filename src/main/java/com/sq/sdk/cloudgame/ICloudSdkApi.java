package com.sq.sdk.cloudgame;

/** Types of the cloud SDK's API. */
public interface ICloudSdkApi {
    /** How the cloud phone hands over its screenshots: uploaded to a URL. */
    enum ScreenshotChannel {
        /**
         * The only channel this enum offers.
         */
        URL
    }

    /** The answer to notifyScreenshot: the code (200 when the cloud phone took the order) and the server's text. */
    interface ScreenshotCallback {
        boolean onResult(int code, String message);
    }
}
