/*
 * Shows the agreement layout with the window background and a close button that finishes the
 * screen; it has no other state or actions.
 */
package com.galravex.login.view

import android.os.Bundle
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.ProxyUtils
import com.galravex.login.bindClick

/** The user agreement (text from the resources). */
class UserAgreementActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_user_agreement"))
        setWindowBg()
        bindClick("login_close") { finish() }
    }
}
