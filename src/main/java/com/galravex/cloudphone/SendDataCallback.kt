/*
 * Relays the send-data request result to an optional SendDataToSDKCallback. On success it passes
 * the body's data; on failure it passes the code and message.
 */
package com.galravex.cloudphone

import app.cloudphone.support.Logger
import com.galravex.cloudphone.base.network.AbsBaseRequest
import com.galravex.cloudphone.callback.SendDataToSDKCallback
import com.galravex.lib.network.net.bean.ResponseBean

class SendDataCallback (
    private val callback: SendDataToSDKCallback?
) : AbsBaseRequest.CallBack<ResponseBean<String>>() {

    override fun onRequestSuccess(data: ResponseBean<String>?) {
        Logger.d("SDKCloudPhone", "sendDataToSDKRequest onRequestSuccess")
        // A null response becomes error -100, while a response with null data still counts as
        // success.
        data?.let {
            callback?.onSuccess(it.data)
        } ?: run {
            callback?.onError(-100, "CloudSdk 数据异常")
        }
    }

    override fun onRequestDefeat(data: ResponseBean<*>) {
        Logger.d("SDKCloudPhone", "sendDataToSDKRequest onRequestDefeat")
        callback?.onError(data.code, data.msg)
    }

}
