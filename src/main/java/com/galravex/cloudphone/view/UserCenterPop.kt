/*
 * Builds a full-height, 260 dp wide popup holding a web view for the user centre and shows it
 * centred on the given activity's window. The page load starts as soon as the popup is
 * constructed. After that, showPopWindow reloads only when the inherited needReload flag is set,
 * clearing the flag first. The WebViewClient keeps default behaviour except for SSL errors, which
 * cancel the load. loadUrl also stores the address it loads in the inherited currentShowUrl.
 */
package com.galravex.cloudphone.view

import android.app.Activity
import android.graphics.Bitmap
import android.net.http.SslError
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.galravex.cloudphone.R

import com.galravex.lib.util.deviceutils.GMSizeUtils as DimensionUtil

class UserCenterPop(var mContext: Activity) : BasePopWindow(), View.OnClickListener {
    private lateinit var mWebView: CloudPhoneWebView

    private var currentActivity: Activity? = null

    init {
        initView()
    }


    private fun initView() {
        setClippingEnabled(true)
        //设置popWindow内的各个控件大小根据屏幕适配 不同设备适用默认宽高
        width = DimensionUtil.dpToPx(260f)
        height = ViewGroup.LayoutParams.MATCH_PARENT
        animationStyle = R.style.cpBasicDialogAnim
        // Lets the popup be informed of touches that land outside its area.
        isOutsideTouchable = true
        contentView = LayoutInflater.from(mContext)
            .inflate(R.layout.cp_pop_user_center, null)
        mWebView = getContentView().findViewById(R.id.userCenterWeb)
        setWebViewClient()
        mWebView.addJavascriptInterface(SDKCloudPhoneJSObject(), jsObjectName)
        // Loading starts here in the constructor, before the popup is ever shown, so a first
        // showPopWindow does not load again unless needReload is set.
        loadUrl()
    }

    private fun setWebViewClient() {
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // 证书无效时不继续加载
                handler.cancel()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest
            ): Boolean {
                // The default decision keeps navigation inside this web view.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    override fun loadUrl() {
        mWebView.loadUrl("")
        //保存当前加载的地址
        currentShowUrl = ""
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.errorMsgTv -> {
                loadUrl()
            }
            else -> {

            }
        }
    }

    override fun showPopWindow(activity: Activity) {
        // Ignored while the popup is showing, so the recorded activity is not replaced
        // mid-display.
        if (isShowing) return
        currentActivity = activity
        // Hands the showing activity to the web view on every show, because the popup may be shown
        // over different activities.
        mWebView.mContext = activity
        showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        // The flag is cleared before the load, so one set of needReload gives exactly one reload.
        if (needReload) {
            needReload = false
            loadUrl()
        }
    }
}
