/*
 * Counts online time on a timer. Each run adds ONLINE_TIME_PERIOD to the shared
 * SDKCloudPhoneManager.onlineTime and stores the total. It then either stops counting once
 * showIconNeedMinute is reached, or replaces the online timer with polling when the login result's
 * time slot is special. All state lives in SDKCloudPhoneManager, which must hold onlineTimeTimer
 * while this task runs.
 */
package com.galravex.cloudphone

import android.app.Activity

import com.galravex.cloudphone.bean.SDKLoginResultBean

import java.util.TimerTask

import app.cloudphone.support.Logger

class OnlineTimeTask(private val gameActivity: Activity, private val loginResultBean: SDKLoginResultBean):TimerTask()  {
    override fun run() {
        SDKCloudPhoneManager.onlineTime += SDKCloudPhoneManager.ONLINE_TIME_PERIOD
        val onlineTime = SDKCloudPhoneManager.onlineTime
        // The total goes under KEY_SDK_ONLINE_TIME in the same preferences file that the listener
        // reads, and commit() writes it synchronously on the timer thread.
        with(gameActivity.getSharedPreferences("xqhy_cp_SDK", Activity.MODE_PRIVATE).edit()) {
            putInt("KEY_SDK_ONLINE_TIME", onlineTime)
            commit()
        }
        Logger.d(
            "SDKCloudPhone",
            "startOnlineTimeTimer onlineTime:" + SDKCloudPhoneManager.onlineTime
        )
        // For example, with a period of 1 and showIconNeedMinute of 5, the fifth run brings
        // onlineTime to 5 and hands over to stopOnlineTimeTimer.
        if (SDKCloudPhoneManager.onlineTime >= SDKCloudPhoneManager.showIconNeedMinute) {
            SDKCloudPhoneManager.stopOnlineTimeTimer(
                gameActivity,
                loginResultBean
            )
        } else if (SDKCloudPhoneManager.isSpecialTimeSlot(loginResultBean.timeSlotToShow)) {
            Logger.d(
                "SDKCloudPhone",
                "SDKCloudPhoneManager isSpecialTimeSlot: true"
            )
            // The timer is cancelled and cleared before polling starts, so this task stops firing
            // once polling takes over.
            SDKCloudPhoneManager.onlineTimeTimer!!.cancel()
            SDKCloudPhoneManager.onlineTimeTimer = null
            SDKCloudPhoneManager.startPollingCheckTimer(gameActivity, loginResultBean)
        }
    }

}
