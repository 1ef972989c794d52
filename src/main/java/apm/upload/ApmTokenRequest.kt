package apm.upload

import com.galravex.lib.network.net.AbsBaseRequest

/** Asks the SDK server for the APM module's upload credentials (module=apm); the answer's data is AES-encrypted. */
class ApmTokenRequest : AbsBaseRequest() {
    /**
     * Follows the current domain config, like the crash policy request.
     */
    override fun setBaseUrl(): String = currentDomainConfig.baseURL

    override fun setUrl(): String = STS_TOKEN_URL

    companion object {
        const val STS_TOKEN_URL = "/api/v1/app/stsToken"
    }
}
