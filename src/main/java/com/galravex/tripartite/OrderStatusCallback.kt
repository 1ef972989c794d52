package com.galravex.tripartite

import android.util.Log
import com.galravex.lib.db.pay.PayOrderSql
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.tripartite.bean.PushDataInfoResponse

/**
 * The server's answer about one order: a delivered order leaves the stored pending orders and is
 * reported to the attribution platform as the server describes it; otherwise nothing is reported.
 */
internal class OrderStatusCallback(private val order: String) : AbsBaseRequest.CallBack<ResponseBean<PushDataInfoResponse>>() {
    override fun onRequestSuccess(result: ResponseBean<PushDataInfoResponse>?) {
        val item = result?.data ?: return
        PayOrderSql.delete(order)
        TripartiteSdkManager.submitPayment(item, item.action_type)
    }

    override fun onRequestDefeat(result: ResponseBean<*>?) {
        Log.w("SDKConfigure", "order $order not reported: ${result?.code} ${result?.msg}")
    }
}
