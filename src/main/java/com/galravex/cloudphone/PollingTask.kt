package com.galravex.cloudphone

import android.app.Activity
import com.galravex.cloudphone.bean.SDKLoginResultBean
import java.util.TimerTask

/** One poll of the online-time check in the login answer's time slot. */
class PollingTask(private val gameActivity: Activity, private val loginResultBean: SDKLoginResultBean?) : TimerTask() {
    /**
     * Runs on the Timer's own thread each period, not on the main thread.
     */
    override fun run() {
        SDKCloudPhoneManager.checkSDKOnlineTime(gameActivity, loginResultBean, false)
    }
}
