// Stand-in for the Kuaishou SDK's TurboHelper: its channel packer writes no channel into this app,
// so there is none to read.
package com.kwai.monitor.payload;

import android.content.Context;

public final class TurboHelper {
    private TurboHelper() {
    }

    public static String getChannel(Context context) {
        return null;
    }
}
