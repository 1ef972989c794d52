package com.galravex.pay.callback

/** How a billing SDK wrapper tells the pay screen that the payment ended. */
interface PayCallback {
    /**
     * No details are passed either way, only which end was reached.
     */
    fun payResultError()

    fun payResultSuccess()
}
