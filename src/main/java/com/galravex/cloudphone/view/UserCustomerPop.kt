/*
 * Shows the customer-service web page in a full-screen popup, forcing the activity to portrait
 * while it is open. The constructor configures the popup, inflates the layout, wires the back
 * button, loads the page, registers a dismiss listener and sizes the status-bar placeholder.
 * showPopWindow switches to portrait and sets SDKConstant.gameCustomerServiceCurrentPortrait. The
 * dismiss listener restores sensor landscape and clears that flag. The back button dismisses the
 * popup and then notifies SDKCloudPhoneManager, while hidePopTitle and showPopTitle toggle the
 * title bar.
 */
package com.galravex.cloudphone.view

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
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
import android.widget.ImageView
import android.widget.RelativeLayout

import com.galravex.cloudphone.R
import com.galravex.cloudphone.SDKCloudPhoneManager
import com.galravex.lib.constant.SDKConstant

import app.cloudphone.support.SdkSession

/**
 * desc   : 客服
 */
class UserCustomerPop(var mContext: Context) : BasePopWindow(), View.OnClickListener {

    private lateinit var mWebView: CloudPhoneWebView
    /**
     * The dismiss listener dereferences this with !!, so the popup has to be shown through
     * showPopWindow before it is dismissed.
     */
    private var currentActivity: Activity? = null
    private lateinit var webBackIv: ImageView
    private lateinit var titleLayout: RelativeLayout

    init {
        initView()
    }

    private fun initView() {

        // With clipping disabled the window may extend under the status bar, which is why the
        // placeholder below is given the status-bar height.
        isClippingEnabled = false
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        // A focusable PopupWindow receives key events, so the system back key dismisses it and
        // triggers the dismiss listener.
        isFocusable = true
        animationStyle = R.style.cpBasicDialogAnim
        setContentView(LayoutInflater.from(mContext).inflate(R.layout.cp_pop_user_customer, null))
        mWebView = contentView.findViewById(R.id.userCustomerWeb)
        setWebViewClient()
        mWebView.addJavascriptInterface(SDKCloudPhoneJSObject(), jsObjectName)
        webBackIv = contentView.findViewById(R.id.webBackIv)
        webBackIv.setOnClickListener(this)
        titleLayout = contentView.findViewById(R.id.titleLayout)

        // Loads at construction; if SdkSession.loginResult is still null, nothing is shown until
        // loadUrl runs again.
        loadUrl()

        setOnDismissListener {
            // Landscape is restored and the flag cleared only if the activity is still portrait;
            // otherwise both are left unchanged.
            if (currentActivity!!.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                currentActivity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                SDKConstant.gameCustomerServiceCurrentPortrait = false
            }
        }
        //statusBarPlaceholder
        val resourceId = mContext.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the dimension does not exist, so the placeholder then gets
        // zero height.
        val statusBarHeight = if (resourceId > 0) {
            mContext.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
        val statusBarPlaceholder = contentView.findViewById<View>(R.id.statusBarPlaceholder)
        // These params are changed in place without setLayoutParams; the view has not been laid
        // out yet, so the new height applies on the first layout.
        val layoutParams: ViewGroup.LayoutParams = statusBarPlaceholder.layoutParams
        // 设置控件的高度
        layoutParams.height = statusBarHeight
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

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Every SSL error cancels the load, so the customer page is not shown over a
                // failing certificate.
                handler.cancel()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }

        }
    }

    /**
     * Does nothing when loginResult is null, but throws if a login result exists without
     * h5CustomerUrl.
     */
    override fun loadUrl() {
        SdkSession.loginResult?.apply {
            mWebView.loadUrl(h5CustomerUrl!!)
            currentShowUrl = h5CustomerUrl!!
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.webBackIv -> {
                // The popup is dismissed before the manager is notified, so the dismiss listener
                // has already reset the orientation.
                dismissPopWindow()
                SDKCloudPhoneManager.onHandleCustomerFullScreenExit()
            }
            R.id.errorMsgTv -> {
                loadUrl()
            }
            else -> {
            }
        }
    }

    override fun hidePopTitle() {
        titleLayout.visibility = View.GONE
    }

    override fun showPopTitle() {
        titleLayout.visibility = View.VISIBLE
    }

    override fun showPopWindow(activity: Activity) {
        if (!isShowing) {
            currentActivity = activity
            mWebView.mContext = activity
            // Portrait is requested before showAtLocation so the popup opens in the new
            // orientation; the flag is set true on every show and cleared only by the dismiss
            // listener.
            currentActivity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
            if (needReload) {
                needReload = false
                loadUrl()
            }
            SDKConstant.gameCustomerServiceCurrentPortrait = true
        }
    }
}
