/*
 * Logs under the "SDKCloudPhone" tag what the page's POST answered: the code and data on success,
 * the code and message on failure; nothing goes back to the page.
 */
package com.galravex.cloudphone

import app.cloudphone.support.Logger
import com.galravex.cloudphone.base.network.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean

/** Logs what the page's own POST (SDKCloudPhoneManager.sendPostRequest) answered. */
class H5PostCallback : AbsBaseRequest.CallBack<ResponseBean<Any?>>() {
    /**
     * result may be null, and then code and data print as null.
     */
    override fun onRequestSuccess(result: ResponseBean<Any?>?) {
        Logger.d("SDKCloudPhone", "sendPostRequest onRequestSuccess:code=${result?.code},data=${result?.data}")
    }

    override fun onRequestDefeat(result: ResponseBean<*>) {
        Logger.d("SDKCloudPhone", "sendPostRequest onRequestDefeat:code=${result.code},msg=${result.msg}")
    }
}
