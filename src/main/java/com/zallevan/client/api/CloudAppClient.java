package com.zallevan.client.api;

import com.zallevan.client.request.RequestManager;

/** Entry points of the streaming client that the SDK's views call. */
public final class CloudAppClient {
    /** Sends the API calls to the server's gray (pre-release) deployment. */
    public static boolean sServerGrayTest;

    /** Stops the launch in progress: leaves the queue and clears the launch's results. */
    public static void stop() {
        // Goes through RequestManager, the same one whose bundle LaunchSession exposes.
        RequestManager.getInstance().recycle();
    }

    /** The channel of the launch (bundle key "channel"), used in the trace paths. */
    public static String getChannel() {
        // Defaults to "android" when the bundle has no channel.
        return RequestManager.getInstance().getBundle().getString("channel", "android");
    }
}
