package com.galravex.lib.util.log;

import android.content.Context;
import android.util.Log;

import com.galravex.lib.SDKContextHolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: logcat lines under the tag "GMSDK", and writeLog's persistent lines in the app's
 * files dir (LOG_FILE), kept for support.
 */
public final class GMLogUtils {
    public static final String TAG = "GMSDK";
    public static final String LOG_FILE = "gm_sdk_log.txt";

    private GMLogUtils() {
    }

    public static void d(String msg) {
        // String.valueOf logs a null message as "null", because Log.d throws when the message is
        // null.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** A step of the SDK's public API that the game called. */
    public static void sdkLog(String msg) {
        Log.i(TAG, "sdk: " + msg);
    }

    /** Appends a time-stamped line to LOG_FILE; does nothing before the SDK has a context. */
    public static synchronized void writeLog(String msg) {
        Context context = SDKContextHolder.getApplicationContext();
        if (context == null) {
            return;
        }
        // Locale.US keeps the time stamp's digits in ASCII whatever the device's language is.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The true flag opens the file in append mode, so earlier lines stay.
        try (FileWriter w = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true)) {
            w.write(time + " " + msg + "\n");
        } catch (IOException e) {
            // A failed write is reported only to logcat; the caller is not told.
            Log.e(TAG, "writeLog: " + e);
        }
    }
}
