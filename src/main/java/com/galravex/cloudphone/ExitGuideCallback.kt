/*
 * Answers an exit-guide request that competes with a timeout. isHandled is an AtomicBoolean shared
 * with the caller, so the compareAndSet lets only the first outcome answer the callback. That
 * outcome also removes the pending timeoutRunnable from mainHandler. A response caches the guide
 * bean in SdkSession before the result is reported.
 */
package com.galravex.cloudphone

import com.galravex.cloudphone.base.network.AbsBaseRequest
import com.galravex.cloudphone.bean.ExitGuideBean
import com.galravex.cloudphone.callback.CloudExitGuideCallback
import com.galravex.lib.network.net.bean.ResponseBean
import app.cloudphone.support.SdkSession
import java.util.concurrent.atomic.AtomicBoolean

internal class ExitGuideCallback(
    private val isHandled: AtomicBoolean,
    private val timeoutRunnable: Runnable,
    private val callback: CloudExitGuideCallback
) : AbsBaseRequest.CallBack<ResponseBean<ExitGuideBean>>() {
    override fun onRequestSuccess(data: ResponseBean<ExitGuideBean>?) {
        if (isHandled.compareAndSet(false, true)) {
            SDKCloudPhoneManager.mainHandler.removeCallbacks(timeoutRunnable)
            SdkSession.exitGuideBean = data?.data
            // The pop may show only when isOpen is 1 and canShowExitPop also agrees; a null body
            // or any other isOpen gives false.
            callback.isShowPop(if(data?.data?.isOpen==1){
                SDKCloudPhoneManager.canShowExitPop()
            }else{
                false
            })
        }
    }

    override fun onRequestDefeat(data: ResponseBean<*>) {
        if (isHandled.compareAndSet(false, true)) {
            SDKCloudPhoneManager.mainHandler.removeCallbacks(timeoutRunnable)
            callback.isShowPop(false)
        }
    }
}
