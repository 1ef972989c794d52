package apm.sdk.core.common

import android.util.Log

/** The APM module's logcat lines: log for its steps, trace for what it reports. */
object ApmLogger {
    private const val TAG = "GMSDK-APM"

    @JvmStatic
    fun log(msg: String) {
        // Steps are logged at info and reports at debug, so a filter at info level hides the
        // reports.
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun trace(msg: String) {
        Log.d(TAG, msg)
    }
}
