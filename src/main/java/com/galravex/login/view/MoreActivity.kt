/*
 * The more-settings screen keeps SDKLoginManager.currentMoreActivity pointing at itself while
 * alive. The deletion entry reads accountLogOffing at tap time: 1 opens a LogOffTipDialog whose
 * revoke sends the revoke request, and any other value starts a new deletion.
 */
package com.galravex.login.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.ProxyUtils
import com.galravex.login.LogOffDialogListener
import com.galravex.login.SDKLoginManager
import com.galravex.login.bindClick
import com.galravex.login.view
import com.galravex.login.lookUpPhone
import sdk.account.core.view.dialog.LogOffTipDialog

/**
 * More account settings: a password change by phone code, the account's deletion (or, while it is
 * pending, taking it back) and the user agreement.
 */
class MoreActivity : BaseActivity() {
    /**
     * Set in onCreate, which runs before the onResume that first reads it through
     * checkAccountLogOff.
     */
    private lateinit var logOffText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_more"))
        setWindowBg()
        SDKLoginManager.currentMoreActivity = this
        logOffText = view("btn_more_log_off")
        bindClick("btn_more_password") {
            // The saved username is the account looked up. The bound phone, or the error, goes to
            // SDKLoginManager's change callbacks, not to this screen.
            lookUpPhone(getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE).getString("username", "")!!)
        }
        bindClick("btn_more_log_off") {
            if (SDKLoginManager.accountLogOffing == 1) {
                val dialog = LogOffTipDialog(this)
                dialog.listener = LogOffDialogListener(this)
                dialog.showMessage(getString(ProxyUtils.getString(this, "xqhy_log_off_pending")))
            } else {
                SDKLoginManager.startAccountLogOff(this)
            }
        }
        bindClick("btn_more_agreement") { startActivity(Intent(this, UserAgreementActivity::class.java)) }
        bindClick("login_close") { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume, so the label follows a deletion or revoke made on another
        // screen.
        checkAccountLogOff()
    }

    override fun onDestroy() {
        // Identity check: a newer MoreActivity may have replaced the reference already, and
        // clearing it then would drop that one.
        if (SDKLoginManager.currentMoreActivity === this) SDKLoginManager.currentMoreActivity = null
        super.onDestroy()
    }

    /** Shows whether the account's deletion is pending (then the entry takes it back). */
    fun checkAccountLogOff() {
        // For example, accountLogOffing 1 shows the xqhy_log_off_revoke text; 0 or any other value
        // shows xqhy_log_off.
        val name = if (SDKLoginManager.accountLogOffing == 1) "xqhy_log_off_revoke" else "xqhy_log_off"
        logOffText.text = getString(ProxyUtils.getString(this, name))
    }
}
