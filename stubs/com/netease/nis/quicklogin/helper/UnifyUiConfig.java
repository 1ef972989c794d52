// Stand-in for NetEase Yidun's one-click login SDK: the look of its login screen (only the title
// setter the login module calls).
package com.netease.nis.quicklogin.helper;

import android.content.Context;

public class UnifyUiConfig {
    public static class Builder {
        /**
         * Drops the title, unlike the SDK.
         */
        public Builder setNavigationTitle(String title) {
            return this;
        }

        public UnifyUiConfig build(Context context) {
            return new UnifyUiConfig();
        }
    }
}
