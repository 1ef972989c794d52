/*
 * Shows the cloud-phone H5 page in a popup laid over the host activity. Construction builds the
 * extra request headers, inflates the layout, installs a WebViewClient, appends a token to the
 * user agent, registers a JavaScript bridge object and loads the page once. showPopWindow attaches
 * the popup to an activity, starts a background read of the device region id into SdkSession, and
 * reloads only when a payment redirect has set needReload. Payment URLs go to an external app
 * rather than the WebView, and the popup is dismissed first. onHandleCustomerFullScreenExit calls
 * a function in the page on the UI thread of SdkSession.activity.
 */
package com.galravex.cloudphone.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.sq.sdk.cloudgame.CloudSdk
import com.galravex.cloudphone.R
import com.galravex.cloudphone.util.CloudPhoneUrlConstant

import app.cloudphone.support.Logger
import app.cloudphone.support.SdkSession

/**
 * desc   : 云手机
 */
class UserCloudPhonePop(var mContext: Context) : BasePopWindow(), View.OnClickListener {

    /**
     * The WebView from the inflated layout; its mContext is replaced with the activity passed in
     * on each show.
     */
    private lateinit var mWebView: CloudPhoneWebView
    /**
     * Set only in showPopWindow, so payment redirects that happen before the first show have no
     * activity to start an intent from.
     */
    private var currentActivity: Activity? = null
    /**
     * Passed to every loadUrl call; WebView applies these headers only to that top-level request,
     * not to sub-resources or in-page navigation.
     */
    private lateinit var headersMap: HashMap<String, String>

    init {
        initView()
    }

    /**
     * Runs the SDK lookup on a new thread on every show so the UI thread is not blocked; the try
     * only covers creating and starting the thread, so an exception inside the thread is not
     * caught here.
     */
    private fun initDeviceRegionIdCache() {
        try {
            val thread = Thread {
                val currentDeviceRegionId = CloudSdk.getInstance().currentDeviceRegionId
                Logger.d("SDKCloudPhone", "currentDeviceRegionId==$currentDeviceRegionId")
                SdkSession.deviceRegionId = currentDeviceRegionId.toString()
            }
            thread.start()
        } catch (ignore: Exception) {
        }


    }

    /**
     * The order matters: headers, client and JavaScript interface must all be in place before the
     * final loadUrl, or the first page load would miss them.
     */
    private fun initView() {

        headersMap = HashMap()
        headersMap["Referer"] = CloudPhoneUrlConstant.referer.value
        headersMap["x-client-version"] = "3.0.5"

        setContentView(LayoutInflater.from(mContext).inflate(R.layout.cp_pop_user_cloud_phone, null))
        mWebView = contentView.findViewById(R.id.userCloudPhoneWeb)

        setWebViewClient()

        val webSettings = mWebView.settings
        val userAgent = webSettings.userAgentString
        // Keeps the default user agent and appends the client token after a space.
        webSettings.userAgentString = "$userAgent CloudPhone/3.0.5"

        // A bridge object is only visible to pages loaded after it is registered, which is why
        // this comes before loadUrl.
        mWebView.addJavascriptInterface(SDKCloudPhoneJSObject(), jsObjectName)

        loadUrl()
    }

    /**
     * 设置cookie
     */
    private fun setCookie() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.removeSessionCookie()
        cookieManager.removeAllCookie()
        cookieManager.setCookie(CloudPhoneUrlConstant.h5Url, "x-client-version=3.0.5")
        cookieManager.setCookie(CloudPhoneUrlConstant.h5Url, "Referer=${CloudPhoneUrlConstant.referer.value}")

        cookieManager.flush()
    }

    /**
     * 设置WebViewClient
     */
    private fun setWebViewClient() {
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
            }

            // Every SSL error cancels the load, so a page with a certificate problem is not shown.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                handler.cancel()
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {

                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Only URLs starting with one of these three payment prefixes are handled here;
                // all other URLs fall through to the default handling.
                return if (url.startsWith("https://wx.tenpay.com") ||
                        url.startsWith("weixin://wap/pay?") ||
                        url.startsWith("weixin://dl/business/?")
                ) {
                    try {
                        // Dismissing and setting needReload makes the next showPopWindow reload
                        // the page after the user returns from the payment app.
                        dismissPopWindow()
                        needReload = true
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        currentActivity?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(currentActivity, "请安装微信客户端完成支付！", Toast.LENGTH_LONG).show()
                        e.printStackTrace()
                    }
                    // Returns true even when no app could open the URL, so the WebView never tries
                    // to load these schemes itself.
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }

            }

        }
    }

    /**
     * Does nothing when h5Url is null; otherwise currentShowUrl records the URL just requested.
     */
    override fun loadUrl() {
        CloudPhoneUrlConstant.h5Url?.let {
            mWebView.loadUrl(it, headersMap)
            currentShowUrl = it
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Tapping the error message retries by loading the configured URL again.
            R.id.errorMsgTv -> {
                loadUrl()
            }
        }
    }

    override fun showPopWindow(activity: Activity) {
        // Calls while the popup is already showing are ignored, so the activity and context are
        // not swapped mid-display.
        if (!isShowing) {
            currentActivity = activity
            mWebView.mContext = activity

            showAtLocation(activity.window.decorView, Gravity.LEFT, 0, 0)
            initDeviceRegionIdCache()

            // needReload is cleared before loading, so one payment redirect causes exactly one
            // reload.
            if (needReload) {
                needReload = false
                loadUrl()
            }
        }
    }

    /**
     * Uses SdkSession.activity rather than currentActivity, and does nothing when that activity is
     * null.
     */
    fun onHandleCustomerFullScreenExit() {
        val currentActivity = SdkSession.activity
        currentActivity?.runOnUiThread {
            mWebView.evaluateJavascript("javascript:customerFullScreenExit()", null)
        }
    }
}
