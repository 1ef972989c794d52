// Stand-in for the Huawei RTSA SDK's engine parameter holders (the SDK ships with its native
// libraries and is not served): the fields IHRTSAEngine sets.
package com.huawei.rtsa;

public final class HRTSAEngineParam {
    public static class HRTSACreateParam {
        public String appId;
        public String countryCode;
        public String logPath;
        public int logFilter;
        public int logSize;
        public int relayMode;
        public boolean enableEventTracking;
    }

    public static class HRTSAJoinParam {
    }

    public static class HRTSAFrameVideoOption {
    }

    public static class HRTSAFrameAudioOption {
    }

    public static class HRTSAEncryptionConfig {
        public int cryptionMode;
    }

    public static class HRTSAInitConfig {
        public String grsRootPath;
        public String caFilePath;
    }
}
