/*
 * Targets /api/pay/orderCreate on the union-pay base URL for channel types 24 and 22, and on the
 * pay base URL otherwise.
 */
package app.pay.api

import app.util.ui.ChannelState
import com.galravex.lib.network.net.AbsBaseRequest

class OrderCreateRequest : AbsBaseRequest() {
    override fun setBaseUrl(): String {
        // 渠道类型 24、22 使用联合支付域名
        return if (ChannelState.channelType == 24 || ChannelState.channelType == 22) {
            currentDomainConfig.baseURLUnionPay
        } else {
            currentDomainConfig.baseURLPay
        }
    }

    override fun setUrl(): String {
        return "/api/pay/orderCreate"
    }
}
