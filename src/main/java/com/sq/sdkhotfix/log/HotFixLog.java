package com.sq.sdkhotfix.log;

import android.util.Log;

import com.sq.api.core.util.ApiLog;

/** Log of the hot-fix engine; the host may replace logger. */
public class HotFixLog {
    public interface Logger {
        void log(int priority, Object... message);
    }

    public static final HotFixLog instance = new HotFixLog();
    /**
     * The default writes to Logcat with tag sqSdkHotfix and trims the formatted message.
     */
    public Logger logger = (priority, message) -> Log.println(priority, "sqSdkHotfix", ApiLog.format(message).trim());
}
