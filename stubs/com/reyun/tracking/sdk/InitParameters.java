// Stand-in for the Reyun TrackingIO SDK's InitParameters: the key and channel Tracking starts with.
package com.reyun.tracking.sdk;

public final class InitParameters {
    public String appKey;
    public String channelId;
}
