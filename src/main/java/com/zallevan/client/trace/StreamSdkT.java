package com.zallevan.client.trace;

import android.os.Bundle;

/** ApiTraceReporter under the name the request code calls it by. */
public final class StreamSdkT extends ApiTraceReporter {
    private static final StreamSdkT INSTANCE = new StreamSdkT();

    public static StreamSdkT StreamSdkW() {
        return INSTANCE;
    }

    public void StreamSdkQ(Bundle bundle, String api, long code, String msg) {
        report(bundle, api, code, msg);
    }
}
