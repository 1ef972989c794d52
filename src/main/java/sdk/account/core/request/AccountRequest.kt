package sdk.account.core.request

import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.HttpConstant
import com.galravex.login.SDKLoginManager

/**
 * A request to the account server (the SDK domain's base URL) at one of the paths below. Besides
 * the common parameters (AbsBaseRequest), each carries the game id, the promote id and the
 * device id; the session goes in the global X-Token header.
 */
open class AccountRequest(private val path: String) : AbsBaseRequest() {

    override fun setBaseUrl(): String = currentDomainConfig.baseURL

    override fun setUrl(): String = path

    override fun sendPostRequest(params: Map<String, *>?) {
        // A linked map keeps the common ids first in the body. A missing device id is sent as an
        // empty string, not left out.
        val map = linkedMapOf<String, Any?>(
            "game_id" to HttpConstant.SDK_GAME_ID,
            "promote_id" to HttpConstant.SDK_PROMOTE_ID,
            "smdeviceid" to (SDKLoginManager.getSMDeviceID() ?: "")
        )
        // Caller params go in last, so a caller's game_id or promote_id replaces the default one
        // (GAME sends its own).
        params?.let { map.putAll(it) }
        super.sendPostRequest(map)
    }

    companion object {
        /** {account, password}: a new account, logged in. */
        const val REGISTER = "/api/v1/user/register"
        /** {account, password} */
        const val LOGIN = "/api/v1/user/login"
        /** The X-Token's session, renewed. */
        const val TOKEN = "/api/v1/user/token"
        /** {user_id, user_account, user_nickname, game_id, promote_id} */
        const val GAME = "/api/v1/user/game"
        /** {real_name, id_card} → {ageStatus} */
        const val REAL_NAME = "/api/v1/user/realname"
        /** {account} → the account's bound phone (ChangePhoneBean) */
        const val MOBILE = "/api/v1/user/mobile"
        /** {mobile}: a code is sent to the phone. */
        const val SMS = "/api/v1/user/sms"
        /** {mobile, code} → {tmp_token} for a new password */
        const val VERIFY = "/api/v1/user/verify"
        /** {mobile, code}: binds the phone to the session's account. */
        const val BIND = "/api/v1/user/bind"
        /** {tmp_token, password} */
        const val PASSWORD = "/api/v1/user/password"
        /** The session's account is marked for deletion; {revoke: 1} takes that back. */
        const val LOG_OFF = "/api/v1/user/logoff"
    }
}
