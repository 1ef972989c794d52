/*
 * Receives the cloud SDK's init result and messages and mirrors them into SDKCloudPhoneManager's
 * shared state. On success it sets initSuccess, passes the login result to the registered init
 * callback, shows the floating popup over the game activity and fills the device region cache. On
 * any other code it clears initSuccess and forwards the code and message to the callback.
 */
package com.galravex.cloudphone

import android.app.Activity
import app.cloudphone.support.Logger
import com.sq.sdk.cloudgame.ISdkInitListener
import com.galravex.cloudphone.bean.SDKLoginResultBean
import com.galravex.cloudphone.callback.CloudPhoneInitCallback
import com.galravex.cloudphone.view.CloudPhoneFloatPopup

internal class CloudSdkInitListener(
    private val loginResultBean: SDKLoginResultBean,
    private val gameActivity: Activity
) : ISdkInitListener {

    override fun onInitResult(code: Int, msg: String?) {
        Logger.d("SDKCloudPhone", "ISdkInitListener onInitResult:p0=${code},p1:${msg}")
        // 200 means the cloud SDK initialized successfully
        if (code == 200) {
            SDKCloudPhoneManager.initSuccess = true
            SDKCloudPhoneManager.cloudPhoneInitCallback?.initSuccess(loginResultBean)
            CloudPhoneFloatPopup.getInstance(gameActivity).show()
            SDKCloudPhoneManager.initDeviceRegionIdCache()
        } else {
            SDKCloudPhoneManager.initSuccess = false
            // A null message is passed on as an empty string, so initError always gets non-null
            // text.
            SDKCloudPhoneManager.cloudPhoneInitCallback?.initError(code, msg ?: "")
        }
    }

    override fun onMessage(code: Int, msg: String?): Boolean {
        SDKCloudPhoneManager.onHandleMessage(code,msg ?: "")
        return false
    }

}
