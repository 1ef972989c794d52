package apm.upload

import apm.sdk.core.common.ApmLogger
import apm.sdk.core.crash.upload.CrashUploadPolicy
import com.galravex.apm.ReportDataManager
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.HttpRequestHelper
import com.galravex.lib.network.net.bean.ResponseBean
import com.urlhttp.CallBack
import com.urlhttp.Request
import com.urlhttp.RequestBody
import com.urlhttp.Response
import xcrash.TombstoneManager
import java.io.File

/**
 * The upload policy's answer: uploads each crash log where the policy says, then reports it as a
 * "crash" APM event; a log is deleted once that event is taken, else it is sent again on the next
 * start. A 401 (expired credentials) fetches new ones through the uploader.
 */
class CrashLogUploadCallBack(private val uploader: StsTokenUploader, private val crashFiles: Array<File>) :
    AbsBaseRequest.CallBack<ResponseBean<CrashUploadPolicy>>() {

    override fun onRequestSuccess(result: ResponseBean<CrashUploadPolicy>?) {
        // With no policy in the answer nothing is uploaded, and every log stays for a later start.
        val policy = result?.data ?: return
        for (file in crashFiles) {
            val url = "${policy.url}/${file.name}"
            // The token goes in the x-upload-token header. readBytes loads the whole log into
            // memory before the PUT.
            val request = Request.Builder().url(url).addHeader("x-upload-token", policy.token)
                .put(RequestBody("text/plain", file.readBytes(), file.name))
            HttpRequestHelper.send(request, object : CallBack {
                override fun onResponse(response: Response) {
                    // xCrash's TombstoneManager classifies the file. Anything neither java nor
                    // native is reported as "anr".
                    val type = when {
                        TombstoneManager.isJavaCrash(file) -> "java"
                        TombstoneManager.isNativeCrash(file) -> "native"
                        else -> "anr"
                    }
                    // crash_time is the file's modification time in milliseconds, read while the
                    // file still exists.
                    val content = mutableMapOf<String, Any>("crash_type" to type, "file" to url, "crash_time" to file.lastModified())
                    ReportDataManager.get().reportSingleData("crash", content, object : StsTokenUploader.StsTokenType {
                        override fun onSuccess() {
                            // The log is deleted only when the crash event is taken. onFailure
                            // leaves it in the log dir.
                            file.delete()
                        }

                        override fun onFailure() {}
                    })
                }

                // A failed upload reports no event and keeps the file.
                override fun onFailure(code: Int, errMsg: String?, throwable: Throwable?) {
                    ApmLogger.log("crash log upload failed: ${file.name} $code $errMsg")
                }
            })
        }
    }

    override fun onRequestDefeat(result: ResponseBean<*>?) {
        ApmLogger.log("crash upload policy refused: ${result?.code} ${result?.msg}")
        // A 401 fetches new credentials. The logs are not retried from here.
        if (result?.code == 401) uploader.requestStsToken()
    }
}
