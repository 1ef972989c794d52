package com.galravex.login.callback

import com.galravex.login.bean.LoginBean

/** The result of the game's login or autoLogin call. */
interface ILoginCallback {
    fun loginSuccess(data: LoginBean)

    /**
     * code is -1 when no answer arrived. msg falls back to a fixed text when the server sent none.
     */
    fun loginDefeat(code: Int, msg: String)
}
