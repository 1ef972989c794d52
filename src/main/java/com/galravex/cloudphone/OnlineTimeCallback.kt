/*
 * Processes the online-time check that decides when the cloud SDK is opened. The result is cached
 * in SdkSession and SDKCloudPhoneManager, and the online minutes are persisted to
 * SharedPreferences. The open flag then selects the next step. It either initializes the cloud SDK
 * and stops any polling timer, or records the minutes still needed and optionally starts the
 * online-time timer.
 */
package com.galravex.cloudphone

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import app.cloudphone.support.Logger
import app.cloudphone.support.SdkSession
import com.galravex.cloudphone.base.network.AbsBaseRequest
import com.galravex.cloudphone.bean.SDKLoginResultBean
import com.galravex.cloudphone.bean.SDKOnlineTimeResultBean
import com.galravex.lib.network.net.bean.ResponseBean

internal class OnlineTimeCallback(
    private val gameActivity: Activity,
    private val loginResultBean: SDKLoginResultBean,
    private val checkOnlineTimes: Boolean
) : AbsBaseRequest.CallBack<ResponseBean<SDKOnlineTimeResultBean>>() {

    override fun onRequestSuccess(data: ResponseBean<SDKOnlineTimeResultBean>?) {
        // A null response or body does nothing, leaving the previous state untouched.
        data?.data?.let {
            Logger.d(
                "SDKCloudPhone",
                "sdkCheckOnlineTimeRequest onRequestSuccess-open-${it}"
            )
            SdkSession.onlineTimeBean = it
            // A missing onlineMinute is stored as 0.
            SDKCloudPhoneManager.onlineTime = it.onlineMinute ?: 0
            val onlineTime = SDKCloudPhoneManager.onlineTime
            val sp =
                gameActivity.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE)
            val ed: SharedPreferences.Editor = sp.edit()
            ed.putInt("KEY_SDK_ONLINE_TIME", onlineTime)
            // commit writes synchronously, so the minutes are saved before the open flag is acted
            // on.
            ed.commit()
            when (it.open) {
                // cloud SDK is switched off
                -1 -> {
                    Logger.d("SDKCloudPhone", "sdkCheckOnlineTimeRequest cpSDK is closed")
                }
                // open the cloud SDK right away
                1 -> {
                    SDKCloudPhoneManager.sdkIconShowReportDesc = it.openReason ?: ""
                    SDKCloudPhoneManager.initCloudSDK(gameActivity, loginResultBean)
                    // Once the SDK is opened, the polling timer is cancelled and cleared, so later
                    // code finds no active timer.
                    SDKCloudPhoneManager.pollingTimer?.let {timer->
                        timer.cancel()
                        SDKCloudPhoneManager.pollingTimer = null
                    }
                }
                // open once the required online minutes are reached
                0 -> {
                    SDKCloudPhoneManager.showIconNeedMinute = it.showIconNeedMinute ?: 0
                    // When checkOnlineTimes is false, only showIconNeedMinute is updated and no
                    // timer is started.
                    if(checkOnlineTimes){
                        SDKCloudPhoneManager.startOnlineTimeTimer(gameActivity, loginResultBean)
                    }
                    Logger.d(
                        "SDKCloudPhone",
                        "sdkCheckOnlineTimeRequest showIconNeedMinute= ${SDKCloudPhoneManager.showIconNeedMinute}"
                    )
                }
                else -> {
                    Logger.d(
                        "SDKCloudPhone",
                        "sdkCheckOnlineTimeRequest cpSDK open= ${it.open}"
                    )
                }
            }
        }
    }

    /**
     * A failed check only logs; nothing here changes state or retries.
     */
    override fun onRequestDefeat(data: ResponseBean<*>) {
        Logger.d("SDKCloudPhone", "sdkCheckOnlineTimeRequest onRequestDefeat")
    }
}
