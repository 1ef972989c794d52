/*
 * Tracks one DownloadManager download through shared companion state and installs the finished
 * APK. The caller assigns downloadManager, downloadId and isDownloading, then posts progressPoller
 * to mainHandler. The poller queries the download every 500 ms and reports percent to listener,
 * and downloadCompleteReceiver stops polling and reports success or failure when the completion
 * broadcast arrives. installApk then reads the same downloadId to find the local file. All fields
 * live in the companion object, so only one download is tracked at a time and a new one overwrites
 * the id and listener.
 */
package com.galravex.update.upgrade

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.galravex.lib.util.log.GMLogUtils
import com.galravex.update.upgrade.listener.DownloadListener
import java.io.File

internal class DownloadUtil {
    companion object {
        val instance = DownloadUtil()
        var listener:DownloadListener? = null
        /**
         * This must be assigned before the poller, the receiver or installApk runs, or access
         * throws UninitializedPropertyAccessException.
         */
        lateinit var downloadManager: DownloadManager
        var downloadId: Long = -1
        /**
         * Gates the poller: once this is false, each run does nothing and stops rescheduling.
         */
        var isDownloading = false
        val mainHandler = Handler(Looper.getMainLooper())
        val progressPoller = object : Runnable {
            override fun run() {
                if (isDownloading) {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    var cursor: Cursor? = null
                    try {
                        cursor = downloadManager.query(query)
                        if (cursor != null && cursor.moveToFirst()) {
                            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                                val bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                val totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                // The report is skipped while the total is not yet positive, which
                                // also avoids dividing by zero.
                                if (totalBytes > 0) {
                                    // Multiplying before dividing keeps integer precision:
                                    // 3,500,000 of 7,000,000 bytes gives 350,000,000 / 7,000,000 =
                                    // 50.
                                    val progress = (bytesDownloaded * 100 / totalBytes).toInt()
                                    listener?.onProgress(progress)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any query failure ends polling and reports the exception message, or a
                        // fallback text if there is none. The postDelayed below still runs, but
                        // the next run sees isDownloading false and stops.
                        listener?.onError(e.message?:"UNKNOWN ERROR")
                        isDownloading = false
                        mainHandler.removeCallbacks(this)
                    }finally {
                        cursor?.close()
                    }
                    // The poller reposts itself every 500 ms while downloading, and this
                    // self-posting is what keeps the loop alive.
                    mainHandler.postDelayed(this, 500)
                }
            }
        }
        // 广播接收器
        val downloadCompleteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The id defaults to -1 when the extra is absent. Broadcasts for any other
                // download fail the comparison and are ignored.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id == downloadId) {
                    isDownloading = false
                    mainHandler.removeCallbacks(progressPoller)
                    // 失败或取消的下载同样会发送完成广播，需检查状态
                    val successful = downloadManager.query(DownloadManager.Query().setFilterById(id)).use {
                        // True only when a row exists and its status is STATUS_SUCCESSFUL. use
                        // closes the cursor in every case.
                        it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                    }
                    if (successful) listener?.onComplete() else listener?.onError("download failed")
                }
            }
        }
    }

    /**
     * Installs the APK for the current downloadId. It does nothing when the row is missing or not
     * successful. A file that fails the existence, readability or size check is only logged and
     * the listener is not told.
     */
    fun installApk(context: Context){
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)

        if (cursor.moveToFirst()) {
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                val uriString = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                val apkFile = File(Uri.parse(uriString).path.toString())
                // APK文件完整性校验
                if (apkFile.exists() && apkFile.canRead() && apkFile.length() > 10240) {
                    try {
                        GMLogUtils.i("GMUpdate","apk install prepare")
                        GMLogUtils.writeLog("GMUpdate,apk install prepare")
                        val intent = Intent(Intent.ACTION_VIEW)
                        val apkUri: Uri
                        // From Android N, file URIs cannot be shared with other apps, so the file
                        // is exposed through a FileProvider whose authority is the package name
                        // plus .fileprovider.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            apkUri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                apkFile
                            )
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")

                            // 授予所有可能处理此Intent的应用临时权限（重要！）
                            val resInfoList =
                                context.packageManager.queryIntentActivities(
                                    intent,
                                    PackageManager.MATCH_DEFAULT_ONLY
                                )
                            // Grants read access on the content URI to every activity that can
                            // handle the install intent, in addition to the intent flag.
                            for (resolveInfo in resInfoList) {
                                context.grantUriPermission(
                                    resolveInfo.activityInfo.packageName,
                                    apkUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                            }
                        } else {
                            apkUri = Uri.fromFile(apkFile)
                        }
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        GMLogUtils.e("GMUpdate","install apk error:${e.message}")
                        GMLogUtils.writeLog("GMUpdate,install apk error:${e.message}")
                        listener?.onError("install apk error:${e.message}")
                    }
                }else{
                    GMLogUtils.e("GMUpdate","APK is corruption or unavailable")
                    GMLogUtils.writeLog("GMUpdate,APK is corruption or unavailable")
                }
            }
        }
        cursor.close()
    }

}
