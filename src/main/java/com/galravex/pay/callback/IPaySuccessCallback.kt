package com.galravex.pay.callback

/** The game's receiver of GMPayManager.getPayGame's results. */
interface IPaySuccessCallback {
    /** The order was created: its number, the pay way and the server's ext. */
    fun orderResultSuccess(order: String, payType: Int, ext: String)

    fun orderResultError(msg: String)

    /**
     * The argument order is reversed from orderResultSuccess: payType comes first here.
     */
    fun payResultSuccess(payType: Int, order: String)

    fun payResultError(msg: String)
}
