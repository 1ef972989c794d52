// Stand-in for NetEase Yidun's one-click login SDK: the look of its login screen (only the title
// the login module sets).
package com.netease.nis.quicklogin.helper;

import android.content.Context;

public class UnifyUiConfig {
    public final String navigationTitle;

    private UnifyUiConfig(String navigationTitle) {
        this.navigationTitle = navigationTitle;
    }

    public static class Builder {
        private String navigationTitle = "";

        public Builder setNavigationTitle(String title) {
            navigationTitle = title;
            return this;
        }

        public UnifyUiConfig build(Context context) {
            return new UnifyUiConfig(navigationTitle);
        }
    }
}
