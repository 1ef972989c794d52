/*
 * The account centre binds its buttons once in onCreate. It refills the name and phone texts in
 * every onResume from the xqhy_sp_login session that LoginResponseCallback writes, so returning
 * from phone binding or a new login shows the current values.
 */
package com.galravex.login.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.ProxyUtils
import com.galravex.login.SDKLoginManager
import com.galravex.login.bindClick
import com.galravex.login.view
import sdk.common.core.login.helper.ProcessRestarter

/** The account centre: the logged-in account and its phone, real-name check, phone binding, more, logout. */
class AccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_account"))
        setWindowBg()
        bindClick("btn_account_real_name") { SDKLoginManager.openIdentification(this) }
        bindClick("btn_account_bind_phone") { ProcessRestarter.showBindPhone(this) }
        bindClick("btn_account_more") { startActivity(Intent(this, MoreActivity::class.java)) }
        bindClick("btn_account_logout") { SDKLoginManager.logout() }
        bindClick("login_close") { finish() }
    }

    override fun onResume() {
        super.onResume()
        val session = getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE)
        // The xqhy_account_name string is formatted with two arguments: the saved username first,
        // then the saved uid; both default to empty.
        view<TextView>("tv_account_name").text = getString(
            ProxyUtils.getString(this, "xqhy_account_name"), session.getString("username", ""), session.getString("xqhy_uid", "")
        )
        val mobile = session.getString("mobile", "")
        // A missing or empty saved phone shows the xqhy_mobile_unbound text instead of a number.
        view<TextView>("tv_account_mobile").text =
            if (mobile.isNullOrEmpty()) getString(ProxyUtils.getString(this, "xqhy_mobile_unbound")) else mobile
    }
}
