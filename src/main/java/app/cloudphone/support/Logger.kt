package app.cloudphone.support

import android.util.Log

/** The cloud phone SDK's log, written only while [enabled] (SDKCloudPhoneManager.setEnableLog). */
object Logger {
    @JvmField
    var enabled = false

    fun d(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        if (enabled) Log.e(tag, msg)
    }

    fun log(tag: String, msg: String) = d(tag, msg)

    @JvmStatic
    fun print(tag: String, msg: String) = d(tag, msg)
}
