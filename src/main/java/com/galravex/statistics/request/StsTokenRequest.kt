package com.galravex.statistics.request

import com.galravex.lib.GMSDKUtil
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.statistics.StsCredentials

/**
 * Fetches new upload credentials for an app's statistics (null: the main app) from the SDK server,
 * after the log service refused the old ones, and keeps them for the app before the caller's
 * CallBack hears of the answer.
 */
class StsTokenRequest(appId: String?) : AbsBaseRequest(appId) {
    override fun setBaseUrl(): String = currentDomainConfig.baseURL

    override fun setUrl(): String = "/api/v1/app/stsToken"

    /**
     * The caller's CallBack of any type is wrapped. It receives the ResponseBean<StsCredentials>
     * through an unchecked cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun setCallBack(callBack: CallBack<*>?): AbsBaseRequest =
        super.setCallBack(object : CallBack<ResponseBean<StsCredentials>>() {
            // The new credentials are stored before the caller hears of them, so a retry from its
            // success handler already uses them.
            override fun onRequestSuccess(result: ResponseBean<StsCredentials>?) {
                // An answer without data keeps the old credentials but is still passed on as a
                // success.
                result?.data?.let { GMSDKUtil.putStatisticParameter(appId(), it.toParameter()) }
                (callBack as CallBack<Any?>?)?.onRequestSuccess(result)
            }

            override fun onRequestDefeat(result: ResponseBean<*>?) {
                callBack?.onRequestDefeat(result)
            }
        })
}
