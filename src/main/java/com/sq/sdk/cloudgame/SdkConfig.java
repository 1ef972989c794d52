/*
 * Settings for initializing the cloud SDK, assembled through a fluent builder. Only the platform
 * is fixed at construction. Every other field keeps its Java default or its declared default until
 * the matching setter changes it.
 */
package com.sq.sdk.cloudgame;

/** CloudSdk.init's settings. */
public class SdkConfig {
    /** The cloud platform the cloud phones run on. */
    public enum CloudEnv {
        SQC
    }

    /** What the player draws the stream on. */
    public enum RenderView {
        SURFACEVIEW
    }

    /**
     * Final: chosen once in the Builder constructor, and no setter changes it.
     */
    public final CloudEnv cloudEnv;
    public BusinessInfo businessInfo;
    public boolean supportH265;
    public boolean enableLog;
    public boolean permissionCheck;
    /**
     * Both defaults are the only constants their enums declare, so a config that never calls these
     * setters still holds non-null values here.
     */
    public RenderView renderView = RenderView.SURFACEVIEW;
    public CloudType cloudType = CloudType.CLOUD_TYPE_APP;
    public String businessChannelCode;
    public ISdkInitListener sdkInitListener;

    private SdkConfig(CloudEnv cloudEnv) {
        this.cloudEnv = cloudEnv;
    }

    public static class Builder {
        private final SdkConfig config;

        public Builder(CloudEnv cloudEnv) {
            config = new SdkConfig(cloudEnv);
        }

        public Builder setBusinessInfo(BusinessInfo businessInfo) {
            config.businessInfo = businessInfo;
            return this;
        }

        public Builder setSupportH265(boolean supportH265) {
            config.supportH265 = supportH265;
            return this;
        }

        public Builder setEnableLog(boolean enableLog) {
            config.enableLog = enableLog;
            return this;
        }

        public Builder setPermissionCheck(boolean permissionCheck) {
            config.permissionCheck = permissionCheck;
            return this;
        }

        public Builder setRenderView(RenderView renderView) {
            config.renderView = renderView;
            return this;
        }

        public Builder setCloudType(CloudType cloudType) {
            config.cloudType = cloudType;
            return this;
        }

        public Builder setBusinessChannelCode(String businessChannelCode) {
            config.businessChannelCode = businessChannelCode;
            return this;
        }

        public Builder setSdkInitListener(ISdkInitListener listener) {
            config.sdkInitListener = listener;
            return this;
        }

        /**
         * Returns the same instance the setters filled, not a copy, so a setter called after
         * create still changes the returned config.
         */
        public SdkConfig create() {
            return config;
        }
    }
}
