// Stand-in for the Kuaishou ad-attribution SDK's TurboConfig: the settings TurboAgent.init gets.
package com.kwai.monitor.log;

import android.content.Context;

public final class TurboConfig {
    private final String appId;
    private final String appName;
    private final String channel;
    private final boolean debug;

    private TurboConfig(TurboConfigBuilder b) {
        appId = b.appId;
        appName = b.appName;
        channel = b.channel;
        debug = b.debug;
    }

    @Override
    public String toString() {
        return "appId=" + appId + " appName=" + appName + " channel=" + channel + " debug=" + debug;
    }

    public static final class TurboConfigBuilder {
        private String appId;
        private String appName;
        private String channel;
        private boolean debug;

        public static TurboConfigBuilder create(Context context) {
            return new TurboConfigBuilder();
        }

        public TurboConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TurboConfigBuilder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public TurboConfigBuilder setAppChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public TurboConfigBuilder setEnableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TurboConfig build() {
            return new TurboConfig(this);
        }
    }
}
