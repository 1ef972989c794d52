package sdk.account.core.request

import android.content.Context
import com.galravex.lib.SDKContextHolder

/** Login with an account and password ({account, password}). */
class LoginRequest : AccountRequest(LOGIN) {

    /** With the account and password saved on this device at the last password login. */
    override fun sendPostRequest() {
        val saved = SDKContextHolder.getContext().getSharedPreferences("sp_account", Context.MODE_PRIVATE)
        // With nothing saved, both values go as empty strings.
        sendPostRequest(mapOf("account" to saved.getString("account", ""), "password" to saved.getString("password", "")))
    }
}
