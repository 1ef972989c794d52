package com.sq.sdk.cloudgame;

/** What the cloud SDK streams: a cloud phone's apps. */
public enum CloudType {
    /**
     * The only value of this enum, and SdkConfig.cloudType's default.
     */
    CLOUD_TYPE_APP
}
