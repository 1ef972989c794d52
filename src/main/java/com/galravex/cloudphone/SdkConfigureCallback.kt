/*
 * Receives the statistics SDK's configure result. Success sets sdkConfigureInited, then sends the
 * deferred login report and every event queued in unReportMap. Failure clears the flag and calls
 * initSDKConfigure again while the retry count allows it.
 */
package com.galravex.cloudphone

import android.app.Activity
import app.cloudphone.support.Logger
import com.galravex.statistics.listener.IInitCallback

internal class SdkConfigureCallback(private val gameActivity: Activity) : IInitCallback {

    override fun initSuccess() {
        Logger.d("SDKCloudPhone", "SDKCloudPhoneManager initSDKConfigure initSuccess")
        SDKCloudPhoneManager.sdkConfigureInited = true
        if (SDKCloudPhoneManager.needLoginReport) {
            SDKCloudPhoneManager.initSDKReport(
                SDKCloudPhoneManager.initResult,
                SDKCloudPhoneManager.initMsg
            )
            // The flag is reset so the parked report is not sent twice if initSuccess fires again.
            SDKCloudPhoneManager.needLoginReport = false
        }
        if (SDKCloudPhoneManager.unReportMap.isNotEmpty()) {
            SDKCloudPhoneManager.unReportMap.entries.forEach {
                SDKCloudPhoneManager.eventDataReport(
                    it.key,
                    it.value
                )
            }
            // The map is cleared after the loop, so each queued event is reported once.
            SDKCloudPhoneManager.unReportMap.clear()
        }
    }

    override fun initError(code: Int, message: String?) {
        Logger.d(
            "SDKCloudPhone",
            "SDKCloudPhoneManager initSDKConfigure initError code=${code}-msg-${message}"
        )
        SDKCloudPhoneManager.sdkConfigureInited = false
        // Example: if sdkInitCount starts at 0, errors seen at counts 0, 1 and 2 each trigger a
        // retry, and the fourth error only logs.
        if (SDKCloudPhoneManager.sdkInitCount < 3) {
            SDKCloudPhoneManager.sdkInitCount++
            SDKCloudPhoneManager.initSDKConfigure(gameActivity)
        } else {
            Logger.d("SDKCloudPhone", "SDKCloudPhoneManager SDKConfigure initError 3")
        }
    }
}
