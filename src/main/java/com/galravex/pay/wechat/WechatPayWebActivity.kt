package com.galravex.pay.wechat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.util.ui.getStringByName
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.GMToastUtils

/**
 * WeChat H5 pay: loads the cashier page ("URL", with the "referer" header when given) and hands
 * its app links (weixin://) to the WeChat app, then closes, so that the pay screen checks the order
 * when the player comes back.
 */
class WechatPayWebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("URL")
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val scheme = request.url.scheme
                if (scheme == "http" || scheme == "https") {
                    return false
                }
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: ActivityNotFoundException) {
                    GMToastUtils.show(getStringByName("xqhy_pay_wechat_not_installed"))
                }
                // The screen closes either way, so the pay screen beneath it resumes and checks
                // the order.
                finish()
                return true
            }
        }
        val referer = intent.getStringExtra("referer")
        // The Referer header is sent only when given, and only on this first load.
        if (referer.isNullOrEmpty()) {
            webView.loadUrl(url)
        } else {
            webView.loadUrl(url, mapOf("Referer" to referer))
        }
    }
}
