package com.sq.sdk.cloudgame;

/** The answer to CloudSdk.init (200 when ready), and the cloud SDK's messages. */
public interface ISdkInitListener {
    /**
     * Any code other than 200 means the SDK is not ready.
     */
    void onInitResult(int code, String msg);

    /** A message of the cloud phone's session (JSON); true if handled. */
    boolean onMessage(int code, String msg);
}
