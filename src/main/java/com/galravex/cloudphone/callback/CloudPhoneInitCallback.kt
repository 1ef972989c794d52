package com.galravex.cloudphone.callback

import com.galravex.cloudphone.bean.SDKLoginResultBean

/** The game's answer to SDKCloudPhoneManager.init, and the cloud phone's payment requests. */
interface CloudPhoneInitCallback {
    /**
     * Called with the login answer once init has succeeded.
     */
    fun initSuccess(loginResult: SDKLoginResultBean)

    fun initError(code: Int, msg: String?)

    /**
     * The cloud phone's raw payment details; they may be null.
     */
    fun payment(paymentInfo: String?)
}
