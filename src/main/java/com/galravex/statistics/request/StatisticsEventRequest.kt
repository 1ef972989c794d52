package com.galravex.statistics.request

import com.galravex.lib.GMSDKUtil
import com.galravex.lib.bean.StatisticsParameter
import com.galravex.lib.network.net.AbsBaseRequest

/**
 * Uploads an app's statistics events (null: the main app) to its Aliyun log service: PutLogs on
 * the statistics logstore of its project, with the app's STS credentials (GMSDKUtil's
 * StatisticsParameter). Without credentials the CallBack gets 401.
 */
open class StatisticsEventRequest(appId: String?) : AbsBaseRequest(appId) {
    protected fun parameter(): StatisticsParameter? = GMSDKUtil.getStatisticParameter(appId())

    protected open fun logStore(parameter: StatisticsParameter): String? = parameter.aliYunLogStore

    /**
     * When there are no credentials or no endpoint, the base URL is empty.
     */
    override fun setBaseUrl(): String = parameter()?.let { logServiceUrl(it.aliYunEndpoint, it.aliYunProject) } ?: ""

    /**
     * logStore is open, so a subclass can post to another logstore of the same project.
     */
    override fun setUrl(): String = "/logstores/" + parameter()?.let { logStore(it) } + "/shards/lb"

    companion object {
        /**
         * A plain endpoint is reached over HTTPS with the project first (https://project.endpoint);
         * an endpoint given with its scheme (a private address) is used as it is.
         */
        fun logServiceUrl(endpoint: String?, project: String?): String = when {
            endpoint.isNullOrEmpty() -> ""
            endpoint.contains("://") -> endpoint
            project.isNullOrEmpty() -> "https://$endpoint"
            else -> "https://$project.$endpoint"
        }
    }
}
