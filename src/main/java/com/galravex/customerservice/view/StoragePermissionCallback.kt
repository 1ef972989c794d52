package com.galravex.customerservice.view

import android.content.Intent
import android.webkit.WebChromeClient
import xqx.xqx.xqx.xqx.PermissionRequester

/**
 * The storage permissions' answer to a page's file request: granted opens the page's picker (or the
 * gallery) for the host's onActivityResult; denied answers the page with no file.
 */
class StoragePermissionCallback(private val view: CustomerServiceWebView,
                                private val params: WebChromeClient.FileChooserParams?) : PermissionRequester.Callback {
    override fun onGranted() {
        view.closePermissionPop()
        // Without the page's params, any image from the gallery is offered.
        val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        // Without an activity there is nothing to start from, so the page gets no file instead of
        // waiting.
        view.mContext?.startActivityForResult(intent, view.FILE_REQUEST_CODE) ?: view.answerNothing()
    }

    override fun onDenied(denied: List<String>) {
        view.answerNothing()
    }
}
