package com.galravex.login.bean

import java.io.Serializable

/** An account and the (masked) phone it is bound to, for a password change by phone code. */
class ChangePhoneBean : Serializable {
    var uid: String? = null
    var username: String? = null
    /**
     * Every field is nullable, because any of them may be missing from the server's answer.
     */
    var mobile: String? = null
}
