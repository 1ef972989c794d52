/*
 * Handles the result of the login/init request. On success it stores the login result, package
 * name and float popup settings in SdkSession, then starts the online-time check. On an empty body
 * or a failed request it marks init as failed and notifies the init callback. In each of these
 * cases the init report is sent at once if sdkConfigureInited is true. Otherwise it is parked in
 * needLoginReport, initResult and initMsg for SdkConfigureCallback to send later.
 */
package com.galravex.cloudphone

import android.app.Activity
import app.cloudphone.support.Logger
import app.cloudphone.support.SdkSession
import com.galravex.cloudphone.base.network.AbsBaseRequest
import com.galravex.cloudphone.bean.SDKLoginResultBean
import com.galravex.cloudphone.callback.CloudPhoneInitCallback
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.util.GMToastUtils

internal class LoginCallback(
    private val gameActivity: Activity,
    private val channelType: Int,
    private val initCallback: CloudPhoneInitCallback?
) : AbsBaseRequest.CallBack<ResponseBean<SDKLoginResultBean>>() {

    override fun onRequestSuccess(data: ResponseBean<SDKLoginResultBean>?) {
        // A null response stops here without calling the init callback or recording any report.
        if (data == null) return
        data.data?.let {
            SdkSession.loginResult = it
            // The !! makes a null appParams throw a NullPointerException instead of continuing.
            SdkSession.packageName = it.appParams!!.packageName
            // Popup settings are overwritten only when floatPopConfig is present; otherwise the
            // earlier SdkSession values stay.
            data.data?.floatPopConfig?.let { floatPopConfig ->
                SdkSession.popHiddenSeconds = floatPopConfig.popHiddenSeconds
                SdkSession.floatText = floatPopConfig.floatText
            }
            Logger.d("SDKCloudPhone", "floatPopHiddenSeconds${SdkSession.popHiddenSeconds}")
            Logger.d("SDKCloudPhone", "SDKCloudPhoneManager init onRequestSuccess")
            // Example: if login returns before the configure SDK has succeeded, the success result
            // is parked with an empty message. It is then sent from
            // SdkConfigureCallback.initSuccess.
            if (SDKCloudPhoneManager.sdkConfigureInited) {
                SDKCloudPhoneManager.initSDKReport("成功", "")
            } else {
                SDKCloudPhoneManager.needLoginReport = true
                SDKCloudPhoneManager.initResult = "成功"
                SDKCloudPhoneManager.initMsg = ""
            }
            //检测SDK在线时长
            SDKCloudPhoneManager.checkSDKOnlineTime(gameActivity, it)
        } ?: run {
            Logger.d("SDKCloudPhone", "SDKCloudPhoneManager init data is null")
            SDKCloudPhoneManager.initSuccess = false
            initCallback?.initError(data.code, "初始化接口返回数据data为空")
            if (SDKCloudPhoneManager.sdkConfigureInited) {
                SDKCloudPhoneManager.initSDKReport("失败", "初始化接口返回数据data为空")
            } else {
                SDKCloudPhoneManager.needLoginReport = true
                SDKCloudPhoneManager.initResult = "失败"
                SDKCloudPhoneManager.initMsg = "初始化接口返回数据data为空"
            }
        }
    }


    override fun onRequestDefeat(data: ResponseBean<*>) {
        SDKCloudPhoneManager.initSuccess = false
        // Outside production every failure is toasted with its code and message.
        if (!SDKCloudPhoneManager.isProductionEnvironment()) {
            GMToastUtils.showLength("code=${data.code};msg=${data.msg}")
        } else {
            // in production the toast is only shown for channel type 1
            if (channelType == 1) {
                GMToastUtils.showLength("code=${data.code};msg=${data.msg}")
            }
        }
        // The init callback gets the raw failure code and message whatever the environment.
        initCallback?.initError(data.code, data.msg)
        Logger.d(
            "SDKCloudPhone",
            "SDKCloudPhoneManager init onRequestDefeat:code=${data.code},msg=${data.msg}"
        )
        // This uses the same deferral as the success path: the report waits until
        // sdkConfigureInited is true.
        if (SDKCloudPhoneManager.sdkConfigureInited) {
            SDKCloudPhoneManager.initSDKReport("失败", data.msg)
        } else {
            SDKCloudPhoneManager.needLoginReport = true
            SDKCloudPhoneManager.initResult = "失败"
            SDKCloudPhoneManager.initMsg = data.msg
        }
    }
}
