package com.galravex.login

import android.app.Activity
import android.content.Intent
import android.view.View
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.util.GMToastUtils
import com.galravex.lib.util.ProxyUtils
import com.galravex.lib.util.log.GMLogUtils
import com.galravex.login.bean.ChangePhoneBean
import com.galravex.login.view.PasswordLoginActivity
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener
import sdk.account.core.request.AccountRequest
import sdk.account.core.view.dialog.LogOffTipDialog

/**
 * Sends an account request for the login screens: a defeat shows the server's message, a success
 * hands on the answer's data (numbers as Double).
 */
internal fun sendAccountRequest(path: String, params: Map<String, Any?>, onSuccess: (ResponseBean<Map<String, Any?>>) -> Unit) {
    // A new AccountRequest for each call. The path picks the endpoint, and params are sent as the
    // POST body.
    AccountRequest(path).setCallBack(object : AbsBaseRequest.CallBack<ResponseBean<Map<String, Any?>>>() {
        override fun onRequestSuccess(result: ResponseBean<Map<String, Any?>>?) {
            // A null result is dropped: onSuccess is not called and no toast is shown.
            result?.let(onSuccess)
        }

        override fun onRequestDefeat(result: ResponseBean<*>?) {
            // Falls back to a fixed failure text when the server sent no message.
            GMToastUtils.show(result?.msg ?: "请求失败")
        }
    }).sendPostRequest(params)
}

/** Looks up the account's bound phone for a password change by phone code (SDKLoginManager.callbackChange*). */
internal fun lookUpPhone(account: String) {
    AccountRequest(AccountRequest.MOBILE).setCallBack(object : AbsBaseRequest.CallBack<ResponseBean<ChangePhoneBean>>() {
        override fun onRequestSuccess(result: ResponseBean<ChangePhoneBean>?) {
            // Only a success that carries data calls callbackChangeSuccess.
            result?.data?.let { SDKLoginManager.callbackChangeSuccess(it) }
        }

        override fun onRequestDefeat(result: ResponseBean<*>?) {
            // A code of -1 with an empty message means no response object arrived at all.
            SDKLoginManager.callbackChangeError(result?.code ?: -1, result?.msg ?: "")
        }
    }).sendPostRequest(mapOf("account" to account))
}

/** The answer of the game id update: logged only. */
internal class UpdateGameIdCallback : AbsBaseRequest.CallBack<ResponseBean<Any?>>() {
    override fun onRequestSuccess(result: ResponseBean<Any?>?) {
        GMLogUtils.i("SDKLoginManager", "game id ${HttpConstant.SDK_GAME_ID} reported")
    }

    override fun onRequestDefeat(result: ResponseBean<*>?) {
        GMLogUtils.e("SDKLoginManager", "game id report failed: ${result?.code} ${result?.msg}")
    }
}

/**
 * The one-click login's phone number prefetch. Without a number (no carrier, or no key) the
 * player logs in with a password; with one, an account pending deletion (isCancel 1) is told so
 * first.
 */
internal class YiDunPrefetchCallback(private val isCancel: Int, private val activity: Activity) : QuickLoginPreMobileListener {
    override fun onGetMobileNumberSuccess(YDToken: String?, mobileNumber: String?) {
        // Recorded before any screen opens, so SDKLoginManager knows whether one-click login can
        // be offered.
        SDKLoginManager.prefetchResult = true
        // A pending deletion takes precedence: the deletion dialog shows instead of the password
        // screen.
        if (isCancel == 1) {
            SDKLoginManager.showLogOffDialogForYiDun(activity, "该账号正在注销中，撤销注销后可继续登录")
        } else {
            activity.startActivity(Intent(activity, PasswordLoginActivity::class.java))
        }
    }

    override fun onGetMobileNumberError(YDToken: String?, msg: String?) {
        SDKLoginManager.prefetchResult = false
        GMLogUtils.i("SDKLoginManager", "one-click login unavailable: $msg")
        // Falls back to the same password screen as a success without a pending deletion.
        activity.startActivity(Intent(activity, PasswordLoginActivity::class.java))
    }
}

/** Revokes the pending deletion of the logged-in account. */
internal class LogOffDialogListener(activity: Activity) : LogOffTipDialog.Listener {
    override fun onRevoke() {
        // revoke 1 asks the server to take back the pending deletion. The local flag is cleared
        // only after the server agrees.
        sendAccountRequest(AccountRequest.LOG_OFF, mapOf("revoke" to 1)) {
            SDKLoginManager.accountLogOffing = 0
            GMToastUtils.show("已撤销注销")
            // Lets SDKLoginManager act on the cleared flag now that deletion is no longer pending.
            SDKLoginManager.checkAccountLogOff()
        }
    }
}

/** The view of that id name in the screen's layout. */
internal fun <T : View> Activity.view(id: String): T = findViewById<T>(ProxyUtils.getControl(this, id))!!

/** Runs action when the view of that id name in the screen's layout is tapped. */
internal fun Activity.bindClick(id: String, action: () -> Unit) {
    view<View>(id).setOnClickListener { action() }
}
