/*
 * Builds the phone-code screen, which runs in one of two modes, chosen once by whether the intent
 * has "mobile". The target lambda gives the identifying parameter for both the send-code and the
 * verify requests, so the two always agree. In reset mode that is the session's "xqhy_uid" as
 * user_id; otherwise it is the typed phone as mobile. Verify then goes either to VERIFY, which
 * passes the answer's code and tmp_token to SDKLoginManager, or to BIND, which stores the returned
 * mobile in the session preferences.
 */
package com.galravex.login.view

import android.content.Context
import android.os.Bundle
import android.widget.EditText
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.GMToastUtils
import com.galravex.lib.util.ProxyUtils
import com.galravex.login.SDKLoginManager
import com.galravex.login.bindClick
import com.galravex.login.view
import com.galravex.login.sendAccountRequest
import sdk.account.core.request.AccountRequest

/**
 * A phone code. With "mobile" (the looked-up account's bound phone, shown masked) the code goes
 * to that account's phone and earns a new password (SDKLoginManager.callbackSetSuccess); without,
 * the player enters a phone to bind to the logged-in account.
 */
class VerifitionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_verifition"))
        setWindowBg()
        val mobileEdit: EditText = view("et_verify_mobile")
        val codeEdit: EditText = view("et_verify_code")
        val session = getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE)
        val reset = intent.hasExtra("mobile")
        if (reset) {
            mobileEdit.setText(intent.getStringExtra("mobile"))
            // The field is locked in reset mode; the phone shown there is never sent, because
            // target uses the uid instead.
            mobileEdit.isEnabled = false
        }
        // This is a lambda, not a value, so it is evaluated at each click and picks up whatever
        // phone has been typed by then.
        val target = { if (reset) "user_id" to session.getString("xqhy_uid", "") else "mobile" to mobileEdit.text.toString().trim() }
        bindClick("btn_send_code") {
            sendAccountRequest(AccountRequest.SMS, mapOf(target())) {
                GMToastUtils.show(getString(ProxyUtils.getString(this, "xqhy_code_sent")))
            }
        }
        bindClick("btn_verify") {
            // The map has two entries, for example user_id and code in reset mode, or mobile and
            // code when binding.
            val params = mapOf(target(), "code" to codeEdit.text.toString().trim())
            if (reset) {
                sendAccountRequest(AccountRequest.VERIFY, params) {
                    SDKLoginManager.callbackSetSuccess(it.code, it.data?.get("tmp_token") as String)
                    finish()
                }
            } else {
                sendAccountRequest(AccountRequest.BIND, params) {
                    // The returned mobile goes under "mobile" in "xqhy_sp_login", the same
                    // preferences that hold "xqhy_uid".
                    session.edit().putString("mobile", it.data?.get("mobile") as String).commit()
                    GMToastUtils.show(getString(ProxyUtils.getString(this, "xqhy_bind_done")))
                    finish()
                }
            }
        }
        bindClick("login_close") { finish() }
    }
}
