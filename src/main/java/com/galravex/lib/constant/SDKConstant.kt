package com.galravex.lib.constant

import com.galravex.lib.bean.AccessAppInfo

/**
 * SDK-wide state, written by SDKConfigure and the modules and read everywhere.
 */
object SDKConstant {
    /** The app id the game passed to init as its main app. */
    var MAIN_APP_ID: String = ""

    /** The app id of the string resources app_id/app_key/channel_id (GMSDKUtil.getDefaultInitParams). */
    var DEFAULT_APP_ID: String = ""

    /** The URL-encoded User-Agent sent on every request (GMSDKUtil.setUserAgent). */
    var USER_AGENT: String = ""

    /**
     * Null until something assigns it; readers must handle null.
     */
    var accessAppInfo: AccessAppInfo? = null

    /**
     * These flags start false in every process; nothing here persists them.
     */
    var IS_INIT_LOGIN = false
    var IS_INIT_PAY = false
    var IS_INIT_TRIPARTITE = false

    /** Why no OAID could be had; empty when the lookup gave one. */
    var OAID_ERROR: String = ""

    /** 1: pay runs against the sandbox, as the server's policy says. */
    var PAY_SANDBOX: Int = 0

    var gameCustomerServiceCurrentPortrait = false
}
