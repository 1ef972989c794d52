package com.sq.api;

import android.content.Context;
import android.util.Log;

import com.sq.api.core.util.ApiLog;

/**
 * Entry of the API module: keeps the application context and the log switches that the module's
 * requests follow.
 */
public class ApiSdk {
    public static Context context;

    public static void init(Context appContext, boolean enableLog) {
        context = appContext;
        ApiLog.setEnabled(enableLog);
    }

    /**
     * logLevel: lowest android.util.Log priority the module logs a request at; printLevel: lowest
     * priority at which response bodies are printed too.
     */
    public static final class LogSettings {
        private static final LogSettings instance = new LogSettings();
        public int logLevel = Log.INFO;
        public int printLevel = Log.INFO;

        public static LogSettings getInstance() {
            return instance;
        }

        public void setLogLevel(int logLevel) {
            this.logLevel = logLevel;
        }

        public void setPrintLevel(int printLevel) {
            this.printLevel = printLevel;
        }
    }
}
