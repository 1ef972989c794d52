/*
 * Shows the saved username, then either renews the stored X-Token with a TOKEN request or goes
 * straight to loginAnew. A success runs the shared session saving and game callback, then hands
 * the new token to a registered RefreshTokenCallback.
 */
package com.galravex.login.view

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.HttpRequestHelper
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.util.ProxyUtils
import com.galravex.login.LoginResponseCallback
import com.galravex.login.SDKLoginManager
import com.galravex.login.bean.LoginBean
import com.galravex.login.view
import sdk.account.core.request.AccountRequest

/**
 * Logs the saved session in again (its token renewed by the server). Without a session, or when
 * the server no longer accepts it, the player logs in anew (one-click login, else password).
 */
class AutoLoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_auto_login"))
        setWindowBg()
        val session = getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE)
        val accountText: TextView = view("tv_auto_login_account")
        accountText.text = getString(ProxyUtils.getString(this, "xqhy_auto_login_as"), session.getString("username", ""))
        // With no saved token there is nothing to renew, so no request is sent.
        if (session.getString("X-Token", "").isNullOrEmpty()) {
            loginAnew()
            return
        }
        AccountRequest(AccountRequest.TOKEN).setCallBack(object : LoginResponseCallback(this) {
            override fun onRequestSuccess(result: ResponseBean<LoginBean>?) {
                // super runs first, so the new token is saved and set as the header before the
                // game hears it.
                super.onRequestSuccess(result)
                result?.data?.token?.let { SDKLoginManager.getRefreshTokenCallback()?.refreshToken(it) }
            }

            override fun onRequestDefeat(result: ResponseBean<*>?) {
                // A success without data also lands here, since the base success handler calls
                // onRequestDefeat. Clearing the token from both the preferences and the headers
                // stops a rejected session being reused. Without super, the game gets no defeat
                // and no toast appears.
                session.edit().remove("X-Token").commit()
                HttpRequestHelper.removeHeader("X-Token")
                loginAnew()
            }
        }).sendPostRequest()
    }

    private fun loginAnew() {
        SDKLoginManager.yiDunLogin(this, HttpConstant.YIDUN_KEY)
        finish()
    }
}
