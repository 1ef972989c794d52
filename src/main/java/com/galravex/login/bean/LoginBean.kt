package com.galravex.login.bean

import java.io.Serializable

/**
 * The logged-in user as the account server answers a login, registration or token refresh
 * (the field names are the server's).
 */
class LoginBean : Serializable {
    var uid: String? = null
    var username: String? = null
    /** The session token, sent back as the X-Token header. */
    var token: String? = null
    /** 1: the account was created by this request. */
    var isReigster: Int = 0
    /**
     * Null when the server leaves it out, unlike the Int fields, which default to 0.
     */
    var is_first_login: Boolean? = null
    /** 1: the account's deletion is pending. */
    var user_cancel: Int? = 0
    /** 1: the game wants a bound phone. */
    var bind_phone: Int? = 0
    var mobile: String? = null
    /** 0: no real-name check yet; 1: minor; 2: adult. */
    var ageStatus: Int = 0
}
