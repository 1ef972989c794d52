package com.galravex.cloudphone.callback

/** The result of SDKCloudPhoneManager.sendDataToSDK. */
interface SendDataToSDKCallback {
    /**
     * data may be null even on success.
     */
    fun onSuccess(data: String?)

    fun onError(code: Int, msg: String?)
}
