package com.galravex.customerservice.view

import android.webkit.WebChromeClient
import java.io.File
import xqx.xqx.xqx.xqx.PermissionRequester

/**
 * The camera permission's answer to a page's capture request: granted opens the camera into a new
 * file (a video when the page accepts only video, else a photo); denied answers the page with none.
 */
class CameraPermissionCallback(private val view: CustomerServiceWebView,
                               private val params: WebChromeClient.FileChooserParams) : PermissionRequester.Callback {
    override fun onGranted() {
        val types = params.acceptTypes
        // Video only when some accepted type is video and none is an image. An empty accept list
        // means a photo.
        val video = types.any { it.startsWith("video/") } && types.none { it.startsWith("image/") }
        val dir = File(view.getSelfCachePath(view.context, "img")).apply { mkdirs() }
        // The file is named by the current time in milliseconds, with .mp4 or .jpg.
        view.photoFile = File(dir, "${System.currentTimeMillis()}${if (video) ".mp4" else ".jpg"}")
        // The explanation bar is closed before the camera screen opens over it.
        view.closePermissionPop()
        view.startCamera(!video)
    }

    override fun onDenied(denied: List<String>) {
        // Any denied permission ends the request.
        view.answerNothing()
    }
}

/** Hides the permission explanation; dropping it also stops a pending show. */
internal fun CustomerServiceWebView.closePermissionPop() {
    permissionDescriptionPop?.dismiss()
    permissionDescriptionPop = null
}

/** Answers the page's pending file request with nothing, so it can ask again. */
internal fun CustomerServiceWebView.answerNothing() {
    closePermissionPop()
    // The callback is cleared after answering, because a page's file callback takes only one
    // answer.
    uploadMessage?.onReceiveValue(null)
    uploadMessage = null
}
