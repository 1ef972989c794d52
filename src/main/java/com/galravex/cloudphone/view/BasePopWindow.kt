/*
 * An abstract popup window that sizes itself from the screen width and exposes an inner JavaScript
 * bridge that a hosted web page can call. Subclasses fill in the empty hooks (loadUrl, the title
 * toggles and showPopWindow), and the bridge calls back into them. Bridge methods read the shared
 * SdkSession state and pass the page's requests on to SDKCloudPhoneManager and
 * CloudPhoneFloatPopup. JavascriptInterface calls do not arrive on the main thread, so most view
 * work is posted through the session activity's runOnUiThread. gotoBrowser sets needReload for
 * subclasses to check.
 */
package com.galravex.cloudphone.view

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.PopupWindow
import app.cloudphone.support.AppNameCache
import app.cloudphone.support.Logger
import app.cloudphone.support.SdkSession
import com.sq.sdk.cloudgame.CloudSdk
import com.galravex.cloudphone.R
import com.galravex.cloudphone.SDKCloudPhoneManager
import org.json.JSONException
import org.json.JSONObject

abstract class BasePopWindow : PopupWindow() {

    var currentShowUrl: String? = null

    //是否需要重新加载网页
    var needReload = false

    /**
     * This runs in the base constructor, so the size and input flags are set before any subclass
     * initializer runs, and subclasses can still override them afterwards. Turning clipping off
     * lets the window extend past the screen edges.
     */
    init {

        isClippingEnabled = false
        initPopupWindow()
    }

    /**
     * Dismissal only happens while the window is showing, so the bridge can call this repeatedly
     * (from hidePopWindow or gotoBrowser) with no effect on an already closed window.
     */
    fun dismissPopWindow() {
        if (isShowing) dismiss()
    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
    }

    private fun initPopupWindow() {
        //宽度占屏幕的70%
        width = (Resources.getSystem().displayMetrics.widthPixels * 0.7).toInt()
        //高度占满屏幕
        height = WindowManager.LayoutParams.MATCH_PARENT
        // Narrow screens fall back to full width. For example, 1600 px × 0.7 = 1120, which is
        // below 1280, so the width becomes MATCH_PARENT, while 2400 px gives 1680 and keeps 70%.
        if (width < 1280) {
            width = WindowManager.LayoutParams.MATCH_PARENT
        }


        isFocusable = true
        //动画效果
        animationStyle = R.style.popCPLeftStyle

        // Together these let the soft keyboard appear for inputs in the page and resize the window
        // instead of covering it.
        inputMethodMode = INPUT_METHOD_NEEDED
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    }

    /**
     * This is an empty default that subclasses override; the bridge's refreshUrl calls it directly
     * on the calling bridge thread rather than through runOnUiThread.
     */
    open fun loadUrl() {

    }

    open fun hidePopTitle() {
    }

    open fun showPopTitle() {
    }

    open fun showPopWindow(activity: Activity) {

    }

    open fun showPopWindow(activity: Activity, url: String) {
    }

    val jsObjectName = "UserCloudPhoneJS"

    //弹出页面的js对象
    inner class SDKCloudPhoneJSObject {
        /**
         * 获取游戏配置参数
         * @return String
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun getGameConfigParams(): String {
            // This builds a JSON snapshot of session identifiers and SDK versions. Login-derived
            // fields are added only when a login result exists, and gameName only when an activity
            // is set.
            val jsonObject = JSONObject()
            jsonObject.put("gameId", SdkSession.gameId)
            jsonObject.put("appId", SdkSession.appId)
            jsonObject.put("appKey", SdkSession.appKey)
            jsonObject.put("sdkVersion", "3.0.5")
            val loginBean = SdkSession.loginResult
            if (loginBean != null) {
                jsonObject.put("sdkH5Version", loginBean.sdkH5Version)
                jsonObject.put("serverVersion", loginBean.serverVersion)
            }

            val activity = SdkSession.activity
            if (activity != null) {
                // The app label is looked up once through PackageManager and cached in
                // AppNameCache. The if/else expression's value then flows into let and becomes
                // gameName.
                if (!TextUtils.isEmpty(AppNameCache.appName)) {
                    AppNameCache.appName!!
                } else {
                    try {
                        val packageManager =
                            activity.getPackageManager()
                        val applicationInfo = packageManager.getApplicationInfo(
                            activity.packageName,
                            0
                        )
                        AppNameCache.appName = packageManager.getApplicationLabel(applicationInfo).toString();
                    } catch (e: Exception) {
                        e.printStackTrace();
                    } finally {
                        // The finally block guarantees a non-empty fallback name even if the
                        // lookup threw or returned an empty label, so later calls take the cached
                        // branch.
                        if (TextUtils.isEmpty(AppNameCache.appName)) {
                            AppNameCache.appName = "未知";
                        }
                    }
                    AppNameCache.appName!!
                }.let { appName ->
                    jsonObject.put("gameName", appName)
                }

            }

            val version =
                CloudSdk.getInstance()
                    .version
            jsonObject.put("fireFoxCloudVersion", version)

            return jsonObject.toString()
        }

        /**
         * 刷新页面
         */
        @JavascriptInterface
        fun refreshUrl() {
            loadUrl()

        }

        /**
         * 获取用户信息
         * @return String
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun getUserInfo(): String {
            // When there is no login result, the page receives an empty string instead of JSON and
            // must treat that as no user.
            val loginBean = SdkSession.loginResult
            if (loginBean != null) {
                val jsonObject = JSONObject()
                jsonObject.put("token", loginBean.token)
                jsonObject.put("uid", loginBean.uid)
                return jsonObject.toString()

            }
            return ""
        }

        /**
         * 更新用户信息
         * @param userToken String 用户token
         * @param userId String 用户id
         */
        @JavascriptInterface
        fun updateUserInfo(userToken: String, userId: String) {
            // This mutates the shared login result in place, so later getUserInfo calls return the
            // new values; it is ignored when no one is logged in.
            val loginBean = SdkSession.loginResult
            if (loginBean != null) {
                loginBean.token = userToken
                loginBean.uid = userId
                SDKCloudPhoneManager.setDataReportUserId()
            }
        }

        /**
         * 使用浏览器打开指定的url
         * @param payUrl String
         */
        @JavascriptInterface
        fun gotoBrowser(payUrl: String) {
            // The view intent is started through the session activity, and the popup is then
            // closed on the UI thread. needReload is set even if no activity was available to
            // start the intent or close the popup.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))
            val activity = SdkSession.activity
            activity?.startActivity(intent)
            SdkSession.activity?.runOnUiThread {
                dismissPopWindow()
            }
            needReload = true
        }

        /**
         * 刷新云手机弹窗
         */
        @JavascriptInterface
        fun refreshCloudPhoneWindow() {
            val activity = SdkSession.activity!!
            activity.runOnUiThread {
                CloudPhoneFloatPopup.getInstance(SdkSession.activity!!)
                    .refreshUserCloudPhonePop()
            }

        }

        /**
         * 隐藏页面顶部title
         */
        @JavascriptInterface
        fun hidePopWindowTitle() {
            // The title hooks touch views, so they are posted to the UI thread; this throws if the
            // session activity is null.
            SdkSession.activity!!.runOnUiThread { hidePopTitle() }
        }

        /**
         * 展示页面顶部title
         */
        @JavascriptInterface
        fun showPopWindowTitle() {
            SdkSession.activity!!.runOnUiThread { showPopTitle() }
        }

        /**
         * 隐藏pop_Window
         */
        @JavascriptInterface
        fun hidePopWindow() {
            SdkSession.activity!!.runOnUiThread { dismissPopWindow() }
        }

        /**
         * 以竖屏全屏弹窗展示指定url的页面
         * @param url String
         */
        @JavascriptInterface
        fun showPortraitFullPop(url: String) {
            SdkSession.activity!!.runOnUiThread {
                SDKCloudPhoneManager.showPortraitFullPop(url)
            }

        }

        /**
         * 判断是否有应用能打开指定的url
         * @param url String
         * @return Boolean
         */
        @JavascriptInterface
        fun canOpenURL(url: String): Boolean {
            // This returns false for an empty URL, for a missing activity (the safe-call chain
            // yields null), when no app resolves the view intent, and when parsing throws.
            if (url.isEmpty()) return false
            return try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                val resolveInfo = SdkSession.activity
                    ?.getPackageManager()
                    ?.resolveActivity(intent, 0)
                resolveInfo != null

            } catch (e: Exception) {
                false
            }
        }

        /**
         * 一键闲置模式
         */
        @JavascriptInterface
        fun oneClickIdleMode() {
            // The guide popup is closed before the user cloud phone window is shown, and both
            // steps run together in one UI-thread task.
            SdkSession.activity?.runOnUiThread {
                SDKCloudPhoneManager.closeGuidePop()
                SDKCloudPhoneManager.showUserCloudPhoneWindow()
            }

        }

        /**
         * 获取剪切板内容
         */
        @JavascriptInterface
        fun getClipboardContent(): String {
            val context: Context = SdkSession.activity!!
            return try {
                val cmb =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                // This returns the text of the first clip item, or an empty string when there is
                // no clip, the item has no text, or the service lookup fails.
                cmb?.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * 关闭引导页面
         */
        @JavascriptInterface
        fun finishGuidePop() {
            SdkSession.activity?.runOnUiThread {
                SDKCloudPhoneManager.closeGuidePop()
            }

        }

        /**
         * 退出游戏
         */
        @JavascriptInterface
        fun exitGame() {
            // The guide popup is closed first, then the game exits, both on the UI thread; nothing
            // happens if there is no activity.
            SdkSession.activity?.runOnUiThread {
                SDKCloudPhoneManager.closeGuidePop()
                SDKCloudPhoneManager.exitGame()
            }
        }

        /**
         * 启动云手机
         */
        @JavascriptInterface
        fun startCloudPhone(
            userId: String,
            userPhoneId: String,
            bindStatus: Int,
            instanceId: String,
            deviceName: String,
            deviceId: String,
            regionId: Long,
            domainName: String,
            clientToken: String,
            clientSecretKey: String
        ) {
            SDKCloudPhoneManager.checkStartCloudApp(
                userId,
                userPhoneId,
                bindStatus,
                instanceId,
                deviceName,
                deviceId,
                regionId,
                domainName,
                clientToken,
                clientSecretKey
            )

        }

        /**
         * 获取用户中心弹窗类型
         * @return Int
         */
        @JavascriptInterface
        fun getUserCenterPopType(): Int {
            return SDKCloudPhoneManager.userCenterPopType
        }


        /**
         * 上报事件
         * @param eventName String
         * @param jsonParams String
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun eventDataReport(eventName: String, jsonParams: String) {
            SDKCloudPhoneManager.eventDataReport(eventName, jsonParams)
        }

        /**
         * 通知客户端截屏
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun notifyScreenshots(
            phoneId: String,
            url: String,
            clientToken: String,
            clientSecretKey: String,
            fireFoxCloudUid: String
        ) {
            SDKCloudPhoneManager.notifyScreenshot(
                phoneId,
                url,
                clientToken,
                clientSecretKey,
                fireFoxCloudUid
            )

        }

        /**
         * 显示未读消息view
         * @param unReadMsgSize Int
         */
        @JavascriptInterface
        fun showUnReadMsgView(unReadMsgSize: Int) {
            SdkSession.activity!!.runOnUiThread { SDKCloudPhoneManager.showUnReadMsgView(unReadMsgSize) }

        }

        /**
         * 隐藏未读消息view
         */
        @JavascriptInterface
        fun hideUnReadMsgView() {
            SdkSession.activity!!.runOnUiThread { SDKCloudPhoneManager.hideUnReadMsgView() }

        }

        /**
         * 弹出客户中心弹窗
         */
        @JavascriptInterface
        fun showUserCustomerWindow() {
            SdkSession.activity!!.runOnUiThread { SDKCloudPhoneManager.showUserCustomerWindow() }
        }

        /**
         * 释放云手机悬浮窗
         */
        @JavascriptInterface
        fun hideSdk() {
            Logger.d("SDKCloudPhone", "hideSdk----")

            // The float popup singleton is released on the UI thread only when an activity exists;
            // otherwise the call just logs.
            SdkSession.activity?.let {
                it.runOnUiThread {
                    CloudPhoneFloatPopup.getInstance(it).release()
                }
            }
        }

        /**
         * 是否显示隐藏按钮
         */
        @JavascriptInterface
        fun isCanHide(): Boolean {
            Logger.d("SDKCloudPhone", "isCanHide----")
            val loginBean = SdkSession.loginResult

            // This is false when there is no login result or the login has no floatConfig;
            // otherwise it follows floatConfig.isHide().
            return if (loginBean != null) {
                loginBean.floatConfig?.isHide() ?: false
            } else {
                false
            }
        }

        @JavascriptInterface
        fun getRegionId(): String {
            return SdkSession.deviceRegionId
        }

        @JavascriptInterface
        fun getPayTag(): String {
            // This falls back to an empty string when either onlineTimeBean or its payTag is null.
            var payTag = ""
            SdkSession.onlineTimeBean?.payTag?.let {
                payTag = it
            }
            return payTag
        }
    }


}
