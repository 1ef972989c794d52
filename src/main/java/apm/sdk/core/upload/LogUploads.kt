package apm.sdk.core.upload

import apm.sdk.core.common.ApmLogger
import apm.upload.StsTokenUploader
import com.galravex.lib.bean.StatisticsParameter
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.statistics.request.StatisticsEventRequest
import com.galravex.statistics.request.TxStatisticsEventRequest

/** APM events to the main app's Aliyun log service, on its APM logstore. */
class AliYunRequest : StatisticsEventRequest(null) {
    /**
     * Only the logstore differs from StatisticsEventRequest; everything else comes from it.
     */
    override fun logStore(parameter: StatisticsParameter): String? = parameter.aliYunLogStoreApm
}

/** APM events to the main app's Tencent CLS region, on its APM topic. */
class TxCloudRequest : TxStatisticsEventRequest(null) {
    override fun topicId(parameter: StatisticsParameter): String? = parameter.tencentTopicIdApm
}

/** The answer to one APM event: tells its callback, and fetches new credentials after a 401. */
open class AliYunSingleCallback(
    private val uploader: StsTokenUploader,
    private val callback: StsTokenUploader.StsTokenType?
) : AbsBaseRequest.CallBack<Any?>() {
    override fun onRequestSuccess(result: Any?) {
        // callback is null for the batch callbacks, which pass none.
        callback?.onSuccess()
    }

    override fun onRequestDefeat(result: ResponseBean<*>?) {
        ApmLogger.log("upload refused: ${result?.code} ${result?.msg}")
        // Only a 401 asks for new credentials. The callback still hears of every refusal, so a
        // refused event is never taken as sent.
        if (result?.code == 401) uploader.requestStsToken()
        callback?.onFailure()
    }
}

/**
 * Same handling as the Aliyun callback, as its own type for the Tencent path.
 */
class TxCloudSingleCallback(uploader: StsTokenUploader, callback: StsTokenUploader.StsTokenType?) :
    AliYunSingleCallback(uploader, callback)

/** The answer to the batch of queued APM events. */
open class AliYunMultiCallback(uploader: StsTokenUploader) : AliYunSingleCallback(uploader, null)

/**
 * A batch has no per-event callback, so a refusal is only logged, plus a credential fetch on 401.
 */
class TxCloudMultiCallback(uploader: StsTokenUploader) : AliYunMultiCallback(uploader)
