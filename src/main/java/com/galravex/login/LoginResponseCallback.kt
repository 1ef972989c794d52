package com.galravex.login

import android.app.Activity
import android.content.Context
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.HttpRequestHelper
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.util.GMToastUtils
import com.galravex.login.bean.LoginBean

/**
 * The answer of a login, registration or token refresh. On success the session is saved
 * (xqhy_sp_login and the X-Token header), for a password login also the account and password
 * (sp_account), the SDK's login screen closes, and SDKLoginManager tells the game. A defeat shows
 * the server's message and tells the game its code.
 */
open class LoginResponseCallback(
    private val activity: Activity,
    private val account: String = "",
    private val password: String = ""
) : AbsBaseRequest.CallBack<ResponseBean<LoginBean>>() {

    override fun onRequestSuccess(result: ResponseBean<LoginBean>?) {
        val data = result?.data
        // A success without data is treated as a defeat, so every answer ends in exactly one of
        // the game's two callbacks.
        if (data == null) {
            onRequestDefeat(result)
            return
        }
        val context = SDKContextHolder.getContext()
        // commit, not apply: the session is on disk before the game hears of the login.
        context.getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE).edit()
            .putString("xqhy_uid", data.uid)
            .putString("username", data.username)
            .putString("X-Token", data.token)
            .putString("mobile", data.mobile ?: "")
            .commit()
        // Later requests carry the new token. A missing token is passed on as an empty string.
        HttpRequestHelper.addHeader("X-Token", data.token ?: "")
        // Only password logins pass an account; a token refresh or other login leaves sp_account
        // unchanged.
        if (account.isNotEmpty()) {
            context.getSharedPreferences("sp_account", Context.MODE_PRIVATE).edit()
                .putString("account", account)
                .putString("password", password)
                .commit()
        }
        // Only the SDK's own screens are closed; a game Activity passed in stays open.
        if (activity is BaseActivity) {
            activity.finish()
        }
        // Runs last, so the game is told only after the session and header are in place.
        SDKLoginManager.callbackLoginSuccess(data)
    }

    override fun onRequestDefeat(result: ResponseBean<*>?) {
        val msg = result?.msg ?: "登录失败"
        GMToastUtils.show(msg)
        SDKLoginManager.callbackLoginDefeat(result?.code ?: -1, msg)
    }
}
