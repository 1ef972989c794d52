package com.zallevan.client.player;

/** The SDK settings in force: defaults until the server's config is loaded (SdkConfigLoader). */
public final class SdkConfigCache {

    /** Field names are the keys of the server's config. */
    public static class ConfigItem {
        public int httpTimeout = 5000;
        public int httpReadTimeout = 5000;
        public int cbTopDomainNameUnavailableLimitCount = 3;
        public int httpApiGetNewWorkerDomainFailRetryMaxCount = 2;
        public long httpApiGetNewWorkerDomainFailRetryInterval = 500;
        public int uploadRetryCount = 3;
        public long uploadRetryDelayed = 2000;
        public int uploadFileTimeoutPeriod = 30000;
        public long uploadApkSizeRatio = 3;
        public long uploadFileSizeRatio = 1;
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes; the L makes the product a long.
         */
        public long uploadMinimumAvailableStorage = 100L * 1024 * 1024;
    }

    /**
     * apply swaps in a whole new item, so a reader sees one complete set of values and never a
     * mix.
     */
    public static volatile ConfigItem configItem = new ConfigItem();
}
