/*
 * Implements the login module's hooks for setup, user lookup and the activity lifecycle. Init
 * stores the login mode and marks the login module as initialized before the login manager starts.
 * The user id and user name getters read the private login shared preferences. The resume and
 * pause hooks drive the floating ball window: resume shows it for a logged-in user and releases it
 * otherwise, while pause releases it when a token is stored. Both lifecycle hooks return early
 * while the portrait customer-service flag is set.
 */
package com.galravex.login

import android.app.Activity
import android.content.Context
import android.util.Log
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.authentication.LoginModuleInterface
import com.galravex.lib.constant.SDKConstant
import login.popup.FloatBallWindow
import login.popup.PopupShowTask

class LoginModuleService : LoginModuleInterface {


    override fun loginModuleInit(context: Context, useLogin: Int) {
        Log.i("SDKConfigure", "登录模块初始化--------")
        LoginConstants.USE_LOGIN = useLogin
        // Both flags are set before the manager starts, so the manager's init already sees the
        // chosen login mode.
        SDKConstant.IS_INIT_LOGIN = true
        SDKLoginManager.init(context)
        Log.i("SDKConfigure", "登录模块初始化完成")
    }

    override fun logout() {
        SDKLoginManager.logout()
    }


    override fun getUserId(): String {
        val preferences = SDKContextHolder.getContext().getSharedPreferences("xqhy_sp_login",
                Context.MODE_PRIVATE)
        // An absent key yields the empty default, so callers get an empty string rather than null.
        return preferences.getString("xqhy_uid", "")!!
    }

    override fun getUserUserName(): String {
        val preferences = SDKContextHolder.getContext().getSharedPreferences("xqhy_sp_login",
                Context.MODE_PRIVATE)
        return preferences.getString("username", "")!!
    }



    override fun onResume(activity: Activity) {
        // The activity is stored before the early return, so the window always targets the most
        // recently resumed activity.
        FloatBallWindow.activity = activity
        if (SDKConstant.gameCustomerServiceCurrentPortrait){
            return
        }
        if (LoginConstants.isLogin) {
            // A window that is already showing is dismissed before the update, so the show step
            // below runs again with the refreshed ball.
            if (FloatBallWindow.getInstance().isShowing()) {
                FloatBallWindow.getInstance().dismiss()
            }
            FloatBallWindow.getInstance().update()
            val window = FloatBallWindow.getInstance()
            try {
                if (!window.isShowing()) {
                    // Show the floating ball once the decor view is ready
                    val decorView = FloatBallWindow.activity.getWindow().getDecorView()
                    // Showing is posted to the decor view's queue instead of done at once, and any
                    // exception thrown while scheduling it is swallowed.
                    decorView.post(PopupShowTask(window, decorView))
                }
            } catch (e: Exception) {
            }
        } else {
            FloatBallWindow.getInstance().release()
        }
    }

    override fun onPause() {
        if (SDKConstant.gameCustomerServiceCurrentPortrait){
            return
        }
        val preferences = SDKContextHolder.getContext().getSharedPreferences("xqhy_sp_login",
                Context.MODE_PRIVATE)
        val token = preferences.getString("X-Token", "")!!
        // The empty default means "no token", so the ball is released only when a non-empty
        // X-Token is stored.
        if (token.length > 0) {
            FloatBallWindow.getInstance().release()
        }
    }

}
