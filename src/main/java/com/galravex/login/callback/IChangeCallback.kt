package com.galravex.login.callback

import com.galravex.login.bean.ChangePhoneBean

/** The account lookup before a password change by phone code: the bound phone, or why there is none. */
interface IChangeCallback {
    fun changeSuccess(data: ChangePhoneBean)

    /**
     * code is -1 when no answer arrived, and msg may then be empty.
     */
    fun changeError(code: Int, msg: String)
}
