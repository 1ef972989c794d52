/*
 * The confirm button posts an empty LOG_OFF request. On success it marks the deletion pending,
 * toasts and logs out. A defeat only toasts the server's message, and the screen stays open.
 */
package com.galravex.login.view

import android.os.Bundle
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.GMToastUtils
import com.galravex.lib.util.ProxyUtils
import com.galravex.login.SDKLoginManager
import com.galravex.login.bindClick
import com.galravex.login.sendAccountRequest
import sdk.account.core.request.AccountRequest

/** The account's deletion: after the notice, the confirmed request marks it pending and logs out. */
class AccountLogOffActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_account_log_off"))
        setWindowBg()
        bindClick("btn_log_off_confirm") {
            sendAccountRequest(AccountRequest.LOG_OFF, emptyMap()) {
                // Setting 1 before logout makes MoreActivity offer to take the deletion back
                // instead of starting a new one.
                SDKLoginManager.accountLogOffing = 1
                GMToastUtils.show(getString(ProxyUtils.getString(this, "xqhy_log_off_done")))
                SDKLoginManager.logout()
            }
        }
        bindClick("login_close") { finish() }
    }
}
