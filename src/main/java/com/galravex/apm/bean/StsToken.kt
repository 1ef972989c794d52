package com.galravex.apm.bean

/**
 * The APM module's upload credentials as the SDK server issues them: for "aliyun" the STS key of
 * the project's APM logstore at the endpoint; for "tencent" the temporary secret (credentials) of
 * the APM topic (logStore) in the region (endpoint).
 */
class StsToken {
    /**
     * The platform picks which fields are filled: accessKeyId, accessKeySecret, securityToken and
     * project for "aliyun", credentials for "tencent". The rest stay null.
     */
    @JvmField var platform: String? = null
    @JvmField var accessKeyId: String? = null
    @JvmField var accessKeySecret: String? = null
    @JvmField var securityToken: String? = null
    @JvmField var project: String? = null
    @JvmField var endpoint: String? = null
    @JvmField var logStore: String? = null
    /**
     * This is kept as the server's text; nothing here parses it.
     */
    @JvmField var expiration: String? = null
    @JvmField var credentials: Credentials? = null

    class Credentials {
        @JvmField var tmpSecretId: String? = null
        @JvmField var tmpSecretKey: String? = null
        @JvmField var token: String? = null
    }

    /** Without the secrets. */
    override fun toString() =
        "StsToken(platform=$platform, project=$project, endpoint=$endpoint, logStore=$logStore, expiration=$expiration)"
}
