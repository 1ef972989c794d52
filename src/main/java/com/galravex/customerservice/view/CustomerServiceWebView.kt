/*
 * Hosts a customer-service page in a WebView with locked-down settings, cancels loads on
 * certificate errors and sends links under one URL prefix to an external ACTION_VIEW activity.
 * When the page asks for files, the chrome client stores the page's callback in uploadMessage,
 * shows a permission explanation popup after 300 ms and requests camera or storage permission
 * through PermissionRequester with a callback object. The host Activity must assign mContext
 * before the page triggers a link or chooser, and must forward its activity results to
 * onHandleActivityResult, which answers and clears uploadMessage.
 */
package com.galravex.customerservice.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.FileProvider

import com.galravex.lib.util.GMToastUtils

import java.io.File

import xqx.xqx.xqx.xqx.PermissionRequester

class CustomerServiceWebView : WebView {

    /**
     * These request codes tell onHandleActivityResult which kind of result it has received.
     */
    val IMAGE_REQUEST_CODE = 101

    val VIDEO_REQUEST_CODE = 102

    val FILE_REQUEST_CODE = 104

    /**
     * Host Activity used to start activities, build the popup and request permissions; several
     * paths dereference it with !!, so it must be set before the page links out or opens a
     * chooser.
     */
    var mContext: Activity? = null

    /**
     * Capture target: onHandleActivityResult reports it only if the file exists, and the uri
     * getter requires it to be non-null.
     */
    var photoFile: File? = null

    /**
     * Pending chooser callback from the page; at most one is held, and each is answered (with URIs
     * or null) before being cleared so the page can open a chooser again.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    var permissionDescriptionPop: PermissionDescriptionPop? = null

    /**
     * Every constructor calls initWebView, so settings and clients apply however the view is
     * created.
     */
    constructor(context: Context) : super(context) {
        initWebView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initWebView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initWebView()
    }

    /**
     * Uses the app-specific external directory for type and falls back to internal filesDir when
     * getExternalFilesDir returns null; for type "img" the fallback gives ".../files/img/" with a
     * trailing separator, and the external branch has none.
     */
    fun getSelfCachePath(context: Context, type: String): String {
        val file: File? = context.getExternalFilesDir(type)
        return if (file == null) {
            "${context.filesDir.absolutePath}${File.separator}${type}${File.separator}"
        } else file.absolutePath
    }

    private fun initWebView() {
        this.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = false
            databaseEnabled = false
            // LOAD_NO_CACHE makes every load go to the network rather than any cached copy.
            cacheMode = WebSettings.LOAD_NO_CACHE
            blockNetworkImage = false //是否阻止加载网络图片  协议http or https
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW //https页面不加载http内容
        }
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) { //证书错误时拒绝加载
                // cancel() aborts the load for any certificate error; the page is never shown over
                // a failed certificate.
                handler.cancel()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                val url = request.url.toString()

                // Matching URLs open in another activity via ACTION_VIEW, and returning true stops
                // this WebView from loading them; all other URLs get the default handling.
                if (!TextUtils.isEmpty(url) && url.startsWith("https://res.kf.service.example/im/customer/")) { //开启图片预览界面
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    mContext!!.startActivity(intent)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // An earlier callback still pending is answered with null before it is replaced by
                // the new one.
                if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(null)
                }
                uploadMessage = null
                uploadMessage = filePathCallback

                //打开相册或者相机获取图片
                if (fileChooserParams != null && fileChooserParams.isCaptureEnabled) {
                    // The popup is created lazily and reused across chooser requests until
                    // startCamera's failure path clears it.
                    if (permissionDescriptionPop == null) {
                        permissionDescriptionPop = PermissionDescriptionPop(mContext!!)
                    }
                    // The popup appears after a 300 ms delay on this view's handler, while the
                    // permission request below starts at once.
                    postDelayed({
                        permissionDescriptionPop?.showPopWindow("相机", "我们需要使用您的相机权限，用于完成拍照发送图片的功能")
                    }, 300L)
                    //检测是否有相机权限权限
                    val perms: Array<String> = arrayOf(Manifest.permission.CAMERA)
                    // The callback gets this view and the chooser params; what runs after a grant
                    // or denial is decided there.
                    PermissionRequester.request(mContext, CameraPermissionCallback(this@CustomerServiceWebView, fileChooserParams), *perms)
                } else {
                    val perms: Array<String> = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    if (permissionDescriptionPop == null) {
                        permissionDescriptionPop = PermissionDescriptionPop(mContext!!)
                    }
                    postDelayed({
                        permissionDescriptionPop?.showPopWindow("存储", "我们需要使用您的存储读写权限，用于完成选择发送图片的功能")
                    }, 300L)
                    //检测是否有存储读写权限
                    PermissionRequester.request(mContext, StoragePermissionCallback(this@CustomerServiceWebView, fileChooserParams), *perms)
                }
                // Returning true tells the WebView the app owns this chooser and will invoke
                // filePathCallback later.
                return true
            }
        }
    }

    //调用相机开始拍摄
    fun startCamera(takePhotos: Boolean) {
        try {
            // Building the Uri for EXTRA_OUTPUT runs inside the try, so an exception from it or
            // from starting the activity lands in the catch.
            val intent = Intent()
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            if (takePhotos) {
                intent.action = MediaStore.ACTION_IMAGE_CAPTURE
                mContext?.startActivityForResult(intent, IMAGE_REQUEST_CODE)
            } else {
                intent.action = MediaStore.ACTION_VIDEO_CAPTURE
                mContext?.startActivityForResult(intent, VIDEO_REQUEST_CODE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the popup is dismissed and dropped, the pending callback is answered with
            // null, and a toast is shown.
            permissionDescriptionPop?.dismiss()
            permissionDescriptionPop = null
            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(null)
            }
            uploadMessage = null
            GMToastUtils.showLength("设备不支持")
        }
    }

    //处理官方结果码
    fun onHandleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A non-OK result answers and clears the callback first, so both branches below then
        // return early; e.g. requestCode 101 with RESULT_CANCELED gives onReceiveValue(null), then
        // the image branch sees null and returns.
        if (resultCode != Activity.RESULT_OK) {
            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(null) //为了防止这个值一直保存,否则关闭对话框后不能再次点击选择
            }
            uploadMessage = null
        }
        if (requestCode == FILE_REQUEST_CODE) { //选择文件上传
            if (uploadMessage == null) {
                return
            }
            // parseResult pulls the chosen URIs from data and may return null, which the page
            // receives as no selection.
            val results: Array<Uri>? = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
        } else if (requestCode == IMAGE_REQUEST_CODE || requestCode == VIDEO_REQUEST_CODE) { //点击拍照或录像
            if (uploadMessage == null) {
                return
            }
            // If the photo file is missing, the callback is answered with null, as for a cancel.
            if (photoFile != null && photoFile!!.exists()) {
                // The page receives a file: URI built from the absolute path, e.g. "/x/a.jpg"
                // becomes "file:/x/a.jpg", not the FileProvider URI given to the camera.
                val result: Uri = Uri.parse("file:${photoFile?.absolutePath}")
                val results = arrayOf(result)
                uploadMessage?.onReceiveValue(results)
            } else uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }
    }

    //拍照保存文件的Uri
    private val uri: Uri
        get() {
            val uri: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val authority = "${mContext!!.packageName}.fileprovider"
                uri = FileProvider.getUriForFile(mContext!!.applicationContext, authority, photoFile!!)
            } else {
                uri = Uri.fromFile(photoFile)
            }
            return uri
        }
}
