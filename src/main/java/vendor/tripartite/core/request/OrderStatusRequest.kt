package vendor.tripartite.core.request

import com.galravex.lib.network.net.AbsBaseRequest

/** Asks the pay server whether an order was paid and what was bought (answered to OrderStatusCallback). */
class OrderStatusRequest : AbsBaseRequest() {
    /**
     * This is the pay domain, not the account domain of the account requests.
     */
    override fun setBaseUrl(): String = currentDomainConfig.baseURLPay

    override fun setUrl(): String = "/api/pay/orderStatus"
}
