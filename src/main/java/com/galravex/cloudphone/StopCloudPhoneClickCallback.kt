package com.galravex.cloudphone

import android.content.Context
import com.galravex.cloudphone.view.StopCloudPhoneDialogHolder
import com.sq.sdk.cloudgame.CloudSdk

/** The back-to-game dialog's OK: stops the cloud phone and reports the console button. */
class StopCloudPhoneClickCallback(private val context: Context) : StopCloudPhoneDialogHolder.DialogHolderClickCallback {
    override fun onHandleClick() {
        CloudSdk.getInstance().stop(context)
        // The stop is requested first, and then the button report goes out with this label.
        SDKCloudPhoneManager.cloudPhoneConsoleBtnReport("返回游戏")
    }
}
