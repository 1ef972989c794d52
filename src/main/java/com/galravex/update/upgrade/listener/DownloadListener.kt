/*
 * Callbacks for download start, percent progress, completion and failure messages.
 */
package com.galravex.update.upgrade.listener

internal interface DownloadListener {
    fun onStart()
    fun onProgress(progress: Int)
    fun onComplete()
    fun onError(message: String)
}
