/*
 * Builds the account-and-password screen. onCreate finds both fields, prefills them from the
 * private "sp_account" preferences, and ties the login, register and forgot-password buttons to
 * actions. Login and registration share send, which reads both fields when the button is clicked
 * and posts them with a LoginResponseCallback that gets the same account and password.
 */
package com.galravex.login.view

import android.content.Context
import android.os.Bundle
import android.widget.EditText
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.ProxyUtils
import com.galravex.login.LoginResponseCallback
import com.galravex.login.bindClick
import com.galravex.login.view
import com.galravex.login.lookUpPhone
import sdk.account.core.request.AccountRequest
import sdk.account.core.request.LoginRequest

/**
 * Login or registration with an account and password; the saved account is filled in (and its
 * password, when auto login is on). "Forgot password" looks up the account's bound phone.
 */
class PasswordLoginActivity : BaseActivity() {
    /**
     * Both fields are set in onCreate before any click handler is bound, so the handlers can read
     * them without an initialisation check.
     */
    private lateinit var accountEdit: EditText
    private lateinit var passwordEdit: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_password_login"))
        setWindowBg()
        accountEdit = view("et_login_account")
        passwordEdit = view("et_login_password")
        // The account is always filled, or left empty when nothing is saved; only the password
        // depends on "auto_login".
        val saved = getSharedPreferences("sp_account", Context.MODE_PRIVATE)
        accountEdit.setText(saved.getString("account", ""))
        if (saved.getBoolean("auto_login", false)) {
            passwordEdit.setText(saved.getString("password", ""))
        }
        // LoginRequest goes to send, which takes an AccountRequest, so login and registration use
        // the same parameters and callback.
        bindClick("btn_login") { send(LoginRequest()) }
        bindClick("btn_register") {
            send(AccountRequest(AccountRequest.REGISTER))
        }
        bindClick("tv_forget_password") {
            lookUpPhone(accountEdit.text.toString().trim())
        }
    }

    private fun send(request: AccountRequest) {
        // The account is trimmed but the password is not, so spaces typed in a password are kept.
        val account = accountEdit.text.toString().trim()
        val password = passwordEdit.text.toString()
        // The callback is set before sendPostRequest so that the answer has a receiver.
        request.setCallBack(LoginResponseCallback(this, account, password))
        request.sendPostRequest(mapOf("account" to account, "password" to password))
    }
}
