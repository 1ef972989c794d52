package com.galravex.statistics.listener

/**
 * The answer to SDKConfigure.init.
 */
interface IInitCallback {
    /**
     * This is called after the app's policy is stored and, for the main app, after its modules
     * have started.
     */
    fun initSuccess()

    /** code and message are the server's, or -1 when it could not be reached. */
    fun initError(code: Int, message: String?)
}
