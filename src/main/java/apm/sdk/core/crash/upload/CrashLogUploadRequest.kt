package apm.sdk.core.crash.upload

import com.galravex.lib.network.net.AbsBaseRequest

/** Asks the SDK server where the crash logs go: an upload policy (CrashUploadPolicy). */
class CrashLogUploadRequest : AbsBaseRequest() {
    /**
     * Uses the request base's current domain config, so it moves with the domain setting.
     */
    override fun setBaseUrl(): String = currentDomainConfig.baseURL

    override fun setUrl(): String = "/api/v1/app/crashPolicy"

    /**
     * Any Number, such as Int, Long or Double, is truncated to Int. A missing map, key or
     * non-number gives 0, which isReport counts as a failure.
     */
    companion object {
        /** The HTTP status of an http_request event's content, 0 when it has none (no answer). */
        @JvmStatic
        fun getStatusCode(eventContent: Map<String, Any?>?): Int = (eventContent?.get("status_code") as? Number)?.toInt() ?: 0
    }
}

/** Where crash logs are uploaded: PUT url/fileName with the token (header x-upload-token). */
class CrashUploadPolicy {
    var url: String? = null
    var token: String? = null
}
