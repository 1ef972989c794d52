/*
 * Shows a fixed-size, centred popup that holds a web page for the exit guide. The page stays
 * hidden until it finishes loading without a main-frame error. showPopWindow records the activity
 * and URL, displays the window and calls loadUrl, which clears the error flag and starts the load.
 * After that, the WebViewClient decides the outcome. A clean finish while SdkSession.showUserGuide
 * is still set clears that flag, reveals the page, increments the stored shown count and calls
 * SDKCloudPhoneManager.showExitGuidePopExport. A main-frame failure instead clears the flag, tells
 * the callback the popup is not shown and dismisses it.
 */
package com.galravex.cloudphone.view

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.galravex.cloudphone.R
import com.galravex.cloudphone.SDKCloudPhoneManager
import com.galravex.cloudphone.callback.CloudExitGuideCallback

import com.galravex.lib.util.deviceutils.GMSizeUtils as DimensionUtil

import app.cloudphone.support.Logger
import app.cloudphone.support.SdkExitGuide
import app.cloudphone.support.SdkSession

class CloudsdkGuidePop(var activity: Activity, var cloudExitGuideCallback: CloudExitGuideCallback) :
    BasePopWindow() {
    private lateinit var mWebView: CloudPhoneWebView
    /**
     * Set only by a main-frame load error and cleared only by loadUrl, so a later onPageFinished
     * for a failed load does not reveal the page.
     */
    private var isError = false
    private lateinit var errorMsgTv: TextView
    /**
     * The URL given to showPopWindow; loadUrl does nothing while it is null or empty.
     */
    private var pageUrl: String? = null
    private var currentActivity: Activity? = null

    /**
     * Overwritten with every navigation request seen in shouldOverrideUrlLoading.
     */
    private var mainUrl: String = ""

    init {
        initView()
    }

    private fun initView() {
        setClippingEnabled(true)
        //设置popWindow内的各个控件大小根据屏幕适配 不同设备适用默认宽高
        animationStyle = R.style.popCPBottomStyle
        isOutsideTouchable = false
        // Outside touches do not close the popup, and it does not take focus from the activity
        // beneath it.
        isFocusable = false
        width = DimensionUtil.dpToPx(380f)
        height = DimensionUtil.dpToPx(300f)
        contentView = LayoutInflater.from(activity)
            .inflate(R.layout.cp_pop_user_guide, null)
        mWebView = getContentView().findViewById(R.id.userCloudGuideWeb)
        errorMsgTv = getContentView().findViewById(R.id.errorMsgTv)
        // Hidden from the start; only onPageFinished makes it visible.
        mWebView.visibility = View.GONE
        mWebView.setBackgroundColor(Color.TRANSPARENT)
        setWebViewClient()
        mWebView.addJavascriptInterface(SDKCloudPhoneJSObject(), jsObjectName)
    }

    private fun setWebViewClient() {
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                //显示
                if (!isError) {
                    // Consuming the session flag here means the count update and export call
                    // happen once per time the flag is set, even if the page later finishes more
                    // loads.
                    if (SdkSession.showUserGuide) {
                        Logger.d("SDKCloudPhone", "网页加载完成:$url")
                        SdkSession.showUserGuide = false
                        mWebView.visibility = View.VISIBLE
                        val alreadyShown = SdkExitGuide.getExitGuideShownCount(activity)
                        // This is a read-then-write increment, so a stored count of 2 becomes 3.
                        SdkExitGuide.setExitGuideShownCount(activity, alreadyShown + 1)
                        SDKCloudPhoneManager.showExitGuidePopExport()
                    }
                }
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
                // Only a failure of the guide page itself cancels the guide, not one of its images,
                // scripts or frames.
                if (request?.isForMainFrame == false) return
                //显示失败
                isError = true
                // Clearing the flag here as well stops any later onPageFinished from showing the
                // guide.
                SdkSession.showUserGuide = false
                Logger.d("SDKCloudPhone", "网页加载失败")
                cloudExitGuideCallback.isShowPop(false)
                dismissPopWindow()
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
                // The default decision is still returned, so the web view itself loads the new
                // address; only mainUrl is updated.
                mainUrl = request.url.toString()
                return super.shouldOverrideUrlLoading(view, request)
            }


        }
    }

    override fun showPopWindow(activity: Activity, url: String) {
        // A second call while the popup is showing is ignored, and the earlier URL and activity
        // stay in place.
        if (isShowing) return
        currentActivity = activity
        mWebView.mContext = activity
        this.pageUrl = url
        showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        loadUrl()
    }

    override fun loadUrl() {
        // Reset before each load so a failure from an earlier attempt cannot block this one; the
        // view is hidden again until the new page finishes.
        isError = false
        mWebView.visibility = View.GONE
        if (!TextUtils.isEmpty(pageUrl)) {
            mWebView.loadUrl(pageUrl!!)
        }
    }
}
