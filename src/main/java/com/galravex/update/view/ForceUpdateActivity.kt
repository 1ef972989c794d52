/*
 * Shows an update screen built from an UpgradeResponse passed as the update_data extra, then
 * downloads and installs the new APK. The update button either installs a finished download or
 * starts a new one. Starting one registers downloadCompleteReceiver once, enqueues the file with
 * DownloadManager, starts DownloadUtil's poller and sets a listener that drives the progress views
 * and calls installApk on completion. Installing first checks the unknown-sources permission and
 * may go through system settings, returning via onActivityResult with request code 1001. Back is
 * disabled and cancel shows only for status 1.
 */
package com.galravex.update.view

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.net.toUri
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.ProxyUtils
import com.galravex.lib.util.log.GMLogUtils
import com.galravex.update.R
import com.galravex.update.bean.UpgradeResponse
import com.galravex.update.upgrade.DownloadUtil
import com.galravex.update.upgrade.listener.DownloadListener

/**
 * 强制提示更新对话框
 */
internal class ForceUpdateActivity : BaseActivity() {
    private var contentText: TextView?=null
    private var versionText: TextView?=null
    private var nowButton: TextView?=null
    private var cancelButton:TextView?=null
    private var progressText:TextView?=null
    private var progressBar:ProgressBar?=null
    private var upgradeResponse: UpgradeResponse? = null
    /**
     * Only the listener's onComplete sets this. Together with the button text, it switches the
     * button from downloading to installing.
     */
    private var downloadComplete = false
    private var progressGroup: Group?=null
    /**
     * Stops the shared receiver from being registered twice on repeated clicks, and tells
     * onDestroy whether there is anything to unregister.
     */
    private var receiverRegistered = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this,"activity_force_update"))
        contentText = findViewById(ProxyUtils.getControl(this,"upgrade_tv_content"))
        versionText = findViewById(ProxyUtils.getControl(this,"upgrade_tv_version"))
        nowButton = findViewById(ProxyUtils.getControl(this,"upgrade_tv_now"))
        cancelButton = findViewById(ProxyUtils.getControl(this,"upgrade_tv_cancel"))
        progressGroup = findViewById(ProxyUtils.getControl(this,"gp_progress"))
        progressText = findViewById(ProxyUtils.getControl(this,"tv_progress"))
        progressBar = findViewById(ProxyUtils.getControl(this,"upgrade_progress"))
        // A missing or wrongly typed extra leaves this null. The texts then stay unset, and clicks
        // do nothing because downloadUrl is read through it.
        upgradeResponse = intent.getSerializableExtra("update_data") as? UpgradeResponse
        upgradeResponse?.let { data ->
            data.updateContent?.let {
                contentText?.text = it
                contentText?.movementMethod = ScrollingMovementMethod.getInstance()
            }
            data.version?.let {
                versionText?.text = getString(ProxyUtils.getString(this, "xqhy_sdk_versionName"),it)
            }
        }
        // Status 1 is the only case that shows a cancel button, and a null response hides it as
        // well.
        cancelButton?.visibility = if (upgradeResponse != null && 1 == upgradeResponse!!.status) View.VISIBLE else View.GONE
        nowButton?.visibility = View.VISIBLE
        progressGroup?.visibility = View.GONE
        GMLogUtils.i("GMUpdate","forceUpdate page status:${upgradeResponse?.status} show")
        GMLogUtils.writeLog("GMUpdate,forceUpdate page status:${upgradeResponse?.status} show")
        bindClickListeners()

    }

    private fun bindClickListeners(){
        nowButton?.setOnClickListener { onUpdateClick(this) }
        cancelButton?.setOnClickListener { finishOnClick(this)  }
    }

    /**
     * These handlers take the activity as a parameter and use its private fields, which a
     * companion object is allowed to access.
     */
    companion object{
        fun onUpdateClick(activity: ForceUpdateActivity){
            if (activity.upgradeResponse?.downloadUrl != null){
                val downloadUrl = activity.upgradeResponse!!.downloadUrl!!
                // Installs directly only after a finished download, and only while the button
                // shows the install-now text. Otherwise a new download starts, for example after
                // an error has restored the button.
                if (activity.downloadComplete && activity.getString(R.string.xqhy_install_now) == activity.nowButton?.text.toString()){
                    if (activity.canInstallPackages()) {
                        DownloadUtil.instance.installApk(activity)
                    } else {
                        activity.openInstallPermissionSettings()
                    }
                }else{
                    activity.nowButton?.visibility = View.INVISIBLE
                    activity.cancelButton?.visibility = View.GONE
                    activity.progressGroup?.visibility = View.VISIBLE
                    // Replaces any earlier listener. The callbacks capture this activity, and
                    // onDestroy clears the reference.
                    DownloadUtil.listener = object :DownloadListener{
                        override fun onStart() {
                            GMLogUtils.i("GMUpdate","download sdk:${activity.upgradeResponse?.version} onStart")
                            GMLogUtils.writeLog("GMUpdate,download sdk:${activity.upgradeResponse?.version} onStart")
                            activity.progressText?.text = activity.getString(ProxyUtils.getString(activity,"xqhy_upgrade_progress"),"0%")
                        }

                        override fun onProgress(progress: Int) {
                            activity.progressBar?.progress= progress
                            activity.progressText?.text = activity.getString(ProxyUtils.getString(activity,"xqhy_upgrade_progress"),"$progress%")
                        }

                        override fun onComplete() {
                            GMLogUtils.i("GMUpdate","download sdk:${activity.upgradeResponse?.version} onComplete")
                            GMLogUtils.writeLog("GMUpdate,download sdk:${activity.upgradeResponse?.version} onComplete")
                            // Forced to 100 because the poller skips successful rows and may never
                            // report the final percent.
                            activity.progressBar?.progress = 100
                            activity.progressText?.text = ProxyUtils.getString(activity,"xqhy_upgrade_progress").run {
                                activity.getString(this,"${activity.progressBar?.progress}%")
                            }
                            activity.downloadComplete = true
                            activity.progressGroup?.visibility = View.GONE
                            activity.nowButton?.visibility = View.VISIBLE
                            // Together with downloadComplete, this text makes the next click
                            // install instead of downloading again.
                            activity.nowButton?.text = activity.getString(ProxyUtils.getString(activity,"xqhy_install_now"))
                            // Installs at once when allowed. Otherwise it sends the user to
                            // settings and relies on onActivityResult to install.
                            if (activity.canInstallPackages()) {
                                DownloadUtil.instance.installApk(activity)
                            } else {
                                activity.openInstallPermissionSettings()
                            }
                        }

                        override fun onError(message: String) {
                            GMLogUtils.e("GMUpdate","download sdk:${activity.upgradeResponse?.version} error:$message")
                            GMLogUtils.writeLog("GMUpdate,download sdk:${activity.upgradeResponse?.version} error:$message")
                            activity.progressGroup?.visibility = View.GONE
                            activity.nowButton?.visibility = View.VISIBLE
                            // Restores the initial buttons so the user can retry. downloadComplete
                            // stays false, so the next click downloads again.
                            activity.cancelButton?.visibility = if (1 == activity.upgradeResponse?.status) View.VISIBLE else View.GONE
                        }

                    }
                    // Must be set before the receiver and poller run, because both read this
                    // lateinit field.
                    DownloadUtil.downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    if (!activity.receiverRegistered) activity.registerReceiver(DownloadUtil.downloadCompleteReceiver,
                        IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                    activity.receiverRegistered = true
                    val request = DownloadManager.Request(downloadUrl.toUri())
                        .setTitle("应用更新")
                        .setDescription("正在下载新版本...")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "app_download.apk")
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)
                    // downloadId and isDownloading are set before the first poll is posted, so the
                    // poller queries this new download and not a stale one.
                    DownloadUtil.downloadId = DownloadUtil.downloadManager.enqueue(request)
                    DownloadUtil.isDownloading = true
                    DownloadUtil.mainHandler.post(DownloadUtil.progressPoller)
                    // onStart is called here, not by DownloadUtil, and resets the progress text to
                    // 0%.
                    DownloadUtil.listener?.onStart()
                }
            }
        }
        fun finishOnClick(activity: ForceUpdateActivity){
            activity.finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs only if this instance started a download. It drops the listener so callbacks stop
        // touching the destroyed activity and stops polling, but the enqueued download keeps going
        // in DownloadManager.
        if (receiverRegistered) {
            unregisterReceiver(DownloadUtil.downloadCompleteReceiver)
            DownloadUtil.listener = null
            DownloadUtil.mainHandler.removeCallbacks(DownloadUtil.progressPoller)
        }
    }

    override fun onBackPressed() {
        // 空，屏蔽物理返回键退出行为
    }

    /**
     * Opens the unknown-sources page for this package on Android O through Q, or the app details
     * page if that screen fails to start. Other versions call installApk directly.
     */
    private fun openInstallPermissionSettings() {
        GMLogUtils.i("GMUpdate","open install permission setting")
        GMLogUtils.writeLog("GMUpdate,open install permission setting")
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.Q) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = "package:$packageName".toUri()
            }
            try {
                // onActivityResult matches request code 1001 to retry installation after the user
                // returns.
                startActivityForResult(intent, 1001)
            } catch (e: Exception) {
                GMLogUtils.e("GMUpdate","open install permission setting error:$e")
                GMLogUtils.writeLog("GMUpdate,open install permission setting error:$e")
                // 备用方案：打开应用详情页
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = "package:$packageName".toUri()
                }
                startActivityForResult(intent, 1001)
            }
        } else {
            // 其他系统版本直接安装
            DownloadUtil.instance.installApk(this)
        }
    }

    private fun canInstallPackages(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, reports whether the user has let this app install packages. Earlier
            // versions always return true.
            packageManager.canRequestPackageInstalls()
        } else true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The settings result code is ignored and permission is checked again instead. If it is
        // still denied, nothing happens.
        if (requestCode == 1001) {
            if (canInstallPackages()) {
                DownloadUtil.instance.installApk(this)
            }
        }
    }
}
