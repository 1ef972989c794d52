package com.galravex.cloudphone

import com.galravex.cloudphone.view.RestartDeviceDialogHolder

/** The restart dialog's OK: reboots the cloud phone and reports the console button. */
class RestartDeviceClickCallback(private val userPhoneId: String) : RestartDeviceDialogHolder.DialogHolderClickCallback {
    override fun onHandleClick() {
        SDKCloudPhoneManager.restartDevice(userPhoneId)
        // The report carries this label as the button's name and goes out after the restart is
        // requested.
        SDKCloudPhoneManager.cloudPhoneConsoleBtnReport("重启云机")
    }
}
