/*
 * Settings for starting one cloud phone session, built through a fluent builder and turned into a
 * launch Bundle by toBundle. The token and secret are fixed when the builder is made. The device
 * name list and the three UI configs start as empty objects, so readers need no null checks unless
 * a setter passes null. CloudPlayerActivity uses this config only when its userPhoneId matches the
 * id in the activity's intent.
 */
package com.sq.sdk.cloudgame;

import android.os.Bundle;

import java.util.ArrayList;

/** CloudSdk.start's settings: which cloud phone, its client credentials, and the player's UI and listener. */
public class StartConfig {
    /**
     * Sent under the key accessToken in toBundle; the bundle keys there differ from several of
     * these field names.
     */
    public final String clientToken;
    public final String clientSecretKey;
    public String pkgName;
    public String userId;
    public String userPhoneId;
    public int bindStatus;
    public String instanceId;
    public String deviceId;
    /**
     * Only its first entry is used, as the task name in toBundle.
     */
    public ArrayList<String> deviceNameList = new ArrayList<>();
    public long regionId;
    public String domainName;
    public FloatUIConfig floatUIConfig = new FloatUIConfig();
    public LoadingUIConfig loadingUIConfig = new LoadingUIConfig();
    public DialogUIConfig dialogUIConfig = new DialogUIConfig();
    /** 0: landscape, 1: portrait. */
    public int orientation;
    /** The game's own settings for the cloud phone (Base64 JSON). */
    public String gameConfig;
    public ICloudSdkListener listener;

    private StartConfig(String clientToken, String clientSecretKey) {
        this.clientToken = clientToken;
        this.clientSecretKey = clientSecretKey;
    }

    /** The streaming client's launch bundle of this cloud phone. */
    public Bundle toBundle() {
        // Unset strings go into the bundle as null values, and an unset regionId as 0.
        Bundle bundle = new Bundle();
        bundle.putString("accessToken", clientToken);
        bundle.putString("secretKey", clientSecretKey);
        bundle.putString("userId", userId);
        bundle.putString("userPhoneId", userPhoneId);
        bundle.putString("pkgName", pkgName);
        bundle.putString("instanceId", instanceId);
        bundle.putString("deviceId", deviceId);
        bundle.putInt("bindStatus", bindStatus);
        bundle.putLong("regionId", regionId);
        bundle.putString("domainName", domainName);
        // The game's settings travel under the plain key config.
        bundle.putString("config", gameConfig);
        // Task name example: a list ["a", "b"] gives "a", and an empty list gives userPhoneId. The
        // list must not be null here, since isEmpty is called on it.
        bundle.putString("taskName", deviceNameList.isEmpty() ? userPhoneId : deviceNameList.get(0));
        bundle.putInt("orientation", orientation);
        // Queueing is always turned off by this method.
        bundle.putBoolean("useQueue", false);
        return bundle;
    }

    public static class Builder {
        private final StartConfig config;

        public Builder(String clientToken, String clientSecretKey) {
            config = new StartConfig(clientToken, clientSecretKey);
        }

        public Builder setPkgName(String pkgName) {
            config.pkgName = pkgName;
            return this;
        }

        public Builder setUserId(String userId) {
            config.userId = userId;
            return this;
        }

        public Builder setUserPhoneId(String userPhoneId) {
            config.userPhoneId = userPhoneId;
            return this;
        }

        public Builder setBindStatus(int bindStatus) {
            config.bindStatus = bindStatus;
            return this;
        }

        public Builder setInstanceId(String instanceId) {
            config.instanceId = instanceId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            config.deviceId = deviceId;
            return this;
        }

        public Builder setDeviceNameList(ArrayList<String> deviceNameList) {
            // Stores the caller's list itself, so later changes to that list show up in toBundle.
            config.deviceNameList = deviceNameList;
            return this;
        }

        public Builder setRegionId(long regionId) {
            config.regionId = regionId;
            return this;
        }

        public Builder setDomainName(String domainName) {
            config.domainName = domainName;
            return this;
        }

        public Builder customizeFloatUiConfig(FloatUIConfig floatUIConfig) {
            config.floatUIConfig = floatUIConfig;
            return this;
        }

        public Builder setLoadingUIConfig(LoadingUIConfig loadingUIConfig) {
            config.loadingUIConfig = loadingUIConfig;
            return this;
        }

        public Builder setDialogUIConfig(DialogUIConfig dialogUIConfig) {
            config.dialogUIConfig = dialogUIConfig;
            return this;
        }

        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public Builder setGameConfig(String gameConfig) {
            config.gameConfig = gameConfig;
            return this;
        }

        public Builder setListener(ICloudSdkListener listener) {
            config.listener = listener;
            return this;
        }

        /**
         * Returns the instance the setters filled, not a copy.
         */
        public StartConfig create() {
            return config;
        }
    }
}
