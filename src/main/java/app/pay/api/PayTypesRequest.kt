/*
 * Targets /api/pay/payTypes on the pay base URL of the current domain configuration.
 */
package app.pay.api

import com.galravex.lib.network.net.AbsBaseRequest

/**
 * 获取支付方式
 */
class PayTypesRequest : AbsBaseRequest() {
    override fun setBaseUrl(): String {
        return currentDomainConfig.baseURLPay
    }

    override fun setUrl(): String {
        return "/api/pay/payTypes"
    }
}
