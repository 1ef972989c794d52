package app.cloudphone.support

import android.util.Log

/** The cloud phone SDK's log, written only while [enabled] (SDKCloudPhoneManager.setEnableLog). */
object Logger {
    @JvmField
    var enabled = false

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        if (enabled) Log.e(tag, msg)
    }
}
