package com.galravex.login.callback

/** The phone code was accepted (code: the server's answer code). */
interface VerificationCallback {
    /**
     * Only a success is reported; this interface has no method for a rejected code.
     */
    fun verificationSuccess(code: Int)
}
