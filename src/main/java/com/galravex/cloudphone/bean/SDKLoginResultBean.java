package com.galravex.cloudphone.bean;

/** The SDK server's login answer: the user, the cloud service's business data and the SDK's UI settings. */
public class SDKLoginResultBean {
    private String token;
    public String uid;
    public String username;
    public String serverToken;
    public String proId;
    public String memId;
    public String appLicenseId;
    public String fireFoxFloatIcon;
    public String fireFoxCloudUid;
    public ClientDTOBean clientDTO;
    /** Minutes between the online-time polls in the time slot. */
    public Double pollingFrequency;
    /** "HH:mm-HH:mm" */
    public String timeSlotToShow;
    public String sdkH5Version;
    public String serverVersion;
    public String h5Url;
    public String h5CustomerUrl;
    /**
     * Boxed, so this is null when the answer leaves it out.
     */
    public Integer unreadMsgNum;
    public AppParamsBean appParams;
    public FloatPopConfigBean floatPopConfig;
    public FloatConfigBean floatConfig;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** The cloud phone's client credentials, set when the H5 page starts a cloud phone. */
    public static class ClientDTOBean {
        public String clientToken;
        public String clientSecretKey;
    }

    public static class AppParamsBean {
        public String packageName;
    }

    /** The tips next to the float ball: on/off, daily cap, seconds shown and text. */
    public static class FloatPopConfigBean {
        /**
         * Each value may be null when the answer leaves it out.
         */
        public Integer isOpen;
        public Integer dailyMaxPopTimes;
        public Integer popHiddenSeconds;
        public String floatText;
    }

    /** The float ball's look; every value may be absent (FloatConfig.fromBean has the defaults). */
    public static class FloatConfigBean {
        /**
         * There are no setters: only reflection, such as a JSON reader, fills these fields.
         */
        private Integer initSize;
        private Double position;
        private Double highLightScale;
        private Double collapseScale;
        private Double collapsedVisibleScale;
        private Double highLightAlpha;
        private Double collapseAlpha;
        private Integer autoCollapseDelayMillis;
        private String iconUrl;
        /**
         * A null Boolean throws when unboxed in a condition, so check it for null before use.
         */
        private Boolean isLeft;
        private Boolean isHide;

        public Integer getInitSize() {
            return initSize;
        }

        public Double getPosition() {
            return position;
        }

        public Double getHighLightScale() {
            return highLightScale;
        }

        public Double getCollapseScale() {
            return collapseScale;
        }

        public Double getCollapsedVisibleScale() {
            return collapsedVisibleScale;
        }

        public Double getHighLightAlpha() {
            return highLightAlpha;
        }

        public Double getCollapseAlpha() {
            return collapseAlpha;
        }

        public Integer getAutoCollapseDelayMillis() {
            return autoCollapseDelayMillis;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public Boolean isLeft() {
            return isLeft;
        }

        public Boolean isHide() {
            return isHide;
        }
    }
}
