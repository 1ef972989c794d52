/*
 * Targets /api/pay/postback on the same pay base URL as the payment-methods request.
 */
package app.pay.api

import com.galravex.lib.network.net.AbsBaseRequest

/**
 * 上传订单数据
 */
class PostbackRequest : AbsBaseRequest() {
    override fun setBaseUrl(): String {
        return currentDomainConfig.baseURLPay
    }

    override fun setUrl(): String {
        return "/api/pay/postback"
    }
}
