/*
 * Base for the web-page screens. Each subclass picks a layout name, and that layout must hold
 * "web_view" and "login_close". openPage starts a given subclass with the URL as its "url" extra.
 */
package com.galravex.login.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.GMToastUtils
import com.galravex.lib.util.ProxyUtils
import com.galravex.login.bindClick
import com.galravex.login.view

/** A web page of the account service ("url") in its layout; closes at once when there is none. */
abstract class WebPageActivity(private val layout: String = "activity_web_page") : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url")
        // This is checked before setContentView, so an absent or empty URL shows the toast and
        // finishes without inflating the layout; return skips the rest of onCreate.
        if (url.isNullOrEmpty()) {
            GMToastUtils.show("页面暂未开放")
            finish()
            return
        }
        setContentView(ProxyUtils.getLayout(this, layout))
        setWindowBg()
        val webView: WebView = view("web_view")
        // JavaScript is turned on before loadUrl, so the page's scripts run from the first load.
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(url)
        bindClick("login_close") { finish() }
    }
}

/**
 * url may be null; the started screen then takes its empty-URL path and closes.
 */
internal fun Activity.openPage(page: Class<out WebPageActivity>, url: String?) {
    startActivity(Intent(this, page).putExtra("url", url))
}
