/*
 * Shows a page in a full-screen pop-up and forces portrait while it is open. showPopWindow records
 * the activity, rotates it and loads the URL; the dismiss listener turns that activity back to
 * sensor landscape.
 */
package com.galravex.cloudphone.view

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galravex.cloudphone.R

/**
 * A page the cloud phone H5 asks for (showPortraitFullPop) in a full-screen portrait pop-up; the
 * game turns back to landscape when it closes.
 */
class PortraitFullPop(activity: Activity) : BasePopWindow() {
    private val mWebView: CloudPhoneWebView
    private var currentActivity: Activity? = null

    init {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        animationStyle = R.style.cpBasicDialogAnim
        contentView = LayoutInflater.from(activity).inflate(R.layout.cp_pop_portrait_full, null)
        mWebView = contentView.findViewById(R.id.portraitFullWeb)
        mWebView.addJavascriptInterface(SDKCloudPhoneJSObject(), jsObjectName)
        // The listener uses the activity from the latest showPopWindow, which may differ from the
        // inflating one. Before any show it is null, and nothing rotates.
        setOnDismissListener {
            currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    override fun showPopWindow(activity: Activity, url: String) {
        // A call while the pop-up is open is ignored, so the page in view is not replaced.
        if (isShowing) return
        currentActivity = activity
        mWebView.mContext = activity
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        // loadUrl reads the URL back from here, so a later loadUrl call reloads the same page.
        currentShowUrl = url
        loadUrl()
    }

    override fun loadUrl() {
        currentShowUrl?.let { mWebView.loadUrl(it) }
    }
}
