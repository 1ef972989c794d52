package com.galravex.statistics.request

import com.galravex.lib.GMSDKUtil
import com.galravex.lib.bean.StatisticsParameter
import com.galravex.lib.network.net.AbsBaseRequest

/**
 * Uploads an app's statistics events (null: the main app) to its Tencent CLS region: the
 * structured-log upload of the statistics topic, with the app's temporary secret. Without
 * credentials the CallBack gets 401.
 */
open class TxStatisticsEventRequest(appId: String?) : AbsBaseRequest(appId) {
    protected fun parameter(): StatisticsParameter? = GMSDKUtil.getStatisticParameter(appId())

    protected open fun topicId(parameter: StatisticsParameter): String? = parameter.tencentTopicId

    override fun setBaseUrl(): String =
        parameter()?.let { StatisticsEventRequest.logServiceUrl(it.tencentRegion, null) } ?: ""

    override fun setUrl(): String = "/structuredlog?topic_id=" + parameter()?.let { topicId(it) }
}
