package com.galravex.lib.bean;

import com.galravex.lib.network.net.domain.DomainType;

/**
 * What init registered for one app id (GMSDKUtil.putInitParameter), and what the server granted.
 */
public class InitParameter {
    /**
     * appId, appKey and channel are fixed at construction; only the auth result, the device_login
     * flag and the duration period change afterwards.
     */
    private final String appId;
    private final String appKey;
    private final String channel;
    /** The server accepted the app id and key. */
    private boolean authSuc;
    /** device_login was reported for this app in this process. */
    private boolean reportDeviceLogin;
    /** The game's own app, as opposed to e.g. the cloud phone's statistics app. */
    private final boolean main;
    /** Seconds between duration reports, as the server's policy says. */
    private int durationPeriod;
    /**
     * Only the constructor sets this, so an app keeps the DomainType it was registered with.
     */
    private DomainType domainType;

    /**
     * Values are stored as given, with no null checks; channelId becomes channel.
     */
    public InitParameter(String appId, String appKey, String channelId, boolean authSuc, boolean isReportDeviceLogin,
                         boolean isMain, int durationPeriod, DomainType domainType) {
        this.appId = appId;
        this.appKey = appKey;
        this.channel = channelId;
        this.authSuc = authSuc;
        this.reportDeviceLogin = isReportDeviceLogin;
        this.main = isMain;
        this.durationPeriod = durationPeriod;
        this.domainType = domainType;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isAuthSuc() {
        return authSuc;
    }

    public void setAuthSuc(boolean authSuc) {
        this.authSuc = authSuc;
    }

    public boolean isReportDeviceLogin() {
        return reportDeviceLogin;
    }

    public void setReportDeviceLogin(boolean reportDeviceLogin) {
        this.reportDeviceLogin = reportDeviceLogin;
    }

    public boolean isMain() {
        return main;
    }

    public int getDurationPeriod() {
        return durationPeriod;
    }

    public void setDurationPeriod(int durationPeriod) {
        this.durationPeriod = durationPeriod;
    }

    public DomainType getDomainType() {
        return domainType;
    }

}
