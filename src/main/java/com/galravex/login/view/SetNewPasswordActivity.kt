/*
 * Builds the set-new-password screen: one field and a button that sends a PASSWORD account request
 * with the intent's "tmpToken" and the typed password. On success it updates the password stored
 * in "sp_account" only when the account saved there matches the answer's "username", then shows a
 * toast and closes.
 */
package com.galravex.login.view

import android.content.Context
import android.os.Bundle
import android.widget.EditText
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.GMToastUtils
import com.galravex.lib.util.ProxyUtils
import com.galravex.login.bindClick
import com.galravex.login.view
import com.galravex.login.sendAccountRequest
import sdk.account.core.request.AccountRequest

/** A new password, with the one-time "tmpToken" the phone code earned; the saved password follows it. */
class SetNewPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_set_new_password"))
        setWindowBg()
        val passwordEdit: EditText = view("et_new_password")
        bindClick("btn_set_password") {
            val password = passwordEdit.text.toString()
            // The token is read when the button is clicked; if the extra is absent, the map
            // carries a null tmp_token.
            sendAccountRequest(AccountRequest.PASSWORD, mapOf("tmp_token" to intent.getStringExtra("tmpToken"), "password" to password)) {
                val saved = getSharedPreferences("sp_account", Context.MODE_PRIVATE)
                if (saved.getString("account", "") == it.data?.get("username")) {
                    // commit writes synchronously, so the new password is stored before the toast
                    // and finish.
                    saved.edit().putString("password", password).commit()
                }
                GMToastUtils.show(getString(ProxyUtils.getString(this, "xqhy_password_done")))
                finish()
            }
        }
        bindClick("login_close") { finish() }
    }
}
