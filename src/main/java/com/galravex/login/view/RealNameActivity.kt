/*
 * Builds the real-name screen. The submit button sends the trimmed name and ID number as a
 * REAL_NAME account request. On success it shows a toast, reports the age status to
 * SDKLoginManager and closes.
 */
package com.galravex.login.view

import android.os.Bundle
import android.view.View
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
 * The real-name check: name and ID card number. Opened after a login that needs it ("data", the
 * login's user), it can't be closed before the check passes.
 */
class RealNameActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_real_name"))
        setWindowBg()
        val nameEdit: EditText = view("et_real_name")
        val idCardEdit: EditText = view("et_id_card")
        bindClick("btn_real_name_submit") {
            val params = mapOf("real_name" to nameEdit.text.toString().trim(), "id_card" to idCardEdit.text.toString().trim())
            sendAccountRequest(AccountRequest.REAL_NAME, params) {
                // ageStatus is taken as any Number and truncated to Int, so 18.0 gives 18; a
                // missing or non-numeric value becomes 0.
                val ageStatus = (it.data?.get("ageStatus") as? Number)?.toInt() ?: 0
                GMToastUtils.show(getString(ProxyUtils.getString(this, "xqhy_real_name_done")))
                SDKLoginManager.callbackIdentificationSuccess(ageStatus)
                finish()
            }
        }
        bindClick("login_close") { finish() }
        // The close listener is bound before this check, so it stays attached but can't be tapped
        // while the view is GONE.
        if (intent.hasExtra("data")) {
            view<View>("login_close").visibility = View.GONE
        }
    }
}
