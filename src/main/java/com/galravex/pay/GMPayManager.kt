/*
 * Checks payment permission, launches the payment screen and passes payment results to the
 * caller's callback. onPayInit must set the type to 1 before either getPayGame overload proceeds;
 * any other value shows a no-permission toast instead. Each launch keeps the callback in one
 * shared field, checks the required PayBean fields and starts PayActivity with the bean. The
 * overload that takes params also adds those params as JSON. The four relay methods forward to
 * whichever callback was stored last. queryOrderStatus posts the order number and maps the
 * server's "success" or "fail" status onto those relays.
 */
package com.galravex.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import app.pay.api.PostbackRequest
import app.util.ui.getStringByName
import com.urlhttp.json.JsonConverter
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.db.pay.PayOrderSql
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.util.GMToastUtils
import com.galravex.pay.bean.PayBean
import com.galravex.pay.bean.PayResponseBean
import com.galravex.pay.callback.IPaySuccessCallback

object GMPayManager {

    /**
     * Only one callback is kept: a new launch replaces the previous one, and every relay does
     * nothing while this is null.
     */
    private var mPlaceOrderCallback: IPaySuccessCallback? = null
    private const val TAG = "GMPAY"
    /**
     * Stays 0 until onPayInit runs; only the value 1 allows payment.
     */
    private var mType = 0

    @JvmStatic
    fun getPayGame(
        context: Context, payBean: PayBean, callback: IPaySuccessCallback
    ) {
        if (mType != 1) {
            Log.e("SDKConfigure", "支付模块没有权限,请联系运营获取权限")
            GMToastUtils.show(context.getStringByName("xqhy_pay_no_payment_permission"))
            return
        }
        // The callback is stored before validation, so a launch with a bad bean still replaces the
        // earlier callback.
        mPlaceOrderCallback = callback
        // If any of these five fields is empty, the launch ends with only a log line and the
        // callback is never called.
        if (payBean.price.isEmpty()
            || payBean.role_id.isEmpty()
            || payBean.role_name.isEmpty()
            || payBean.server_id.isEmpty()
            || payBean.server_name.isEmpty()
        ) {
            Log.e("GMPayManager", "支付参数可能为空")
            return
        }
        val intent = Intent(context, PayActivity::class.java).apply {
            putExtra("payBean", payBean)
        }
        context.startActivity(intent)
    }

    fun onPayInit(type: Int){
        mType = type
        Log.i("SDKConfigure", "支付模块初始化成功")
    }

    @JvmStatic
    fun getPayGame(
        context: Context, payBean: PayBean,params:Map<String,Any>?, callback: IPaySuccessCallback
    ) {
        if (mType != 1) {
            Log.e("SDKConfigure", "支付模块没有权限,请联系运营获取权限")
            GMToastUtils.show(context.getStringByName("xqhy_pay_no_payment_permission"))
            return
        }
        // Same ordering as the first overload: the callback is replaced even when validation below
        // rejects the bean.
        mPlaceOrderCallback = callback
        if (payBean.price.isEmpty()
            || payBean.role_id.isEmpty()
            || payBean.role_name.isEmpty()
            || payBean.server_id.isEmpty()
            || payBean.server_name.isEmpty()
        ) {
            Log.e("GMPayManager", "支付参数可能为空")
            return
        }
        val intent = Intent(context, PayActivity::class.java).apply {
            putExtra("payBean", payBean)
            putExtra("customParam", JsonConverter.objectToJson(params))
        }
        context.startActivity(intent)
    }

    fun payErrorCallback(error: String) {
        mPlaceOrderCallback?.payResultError(error)
    }

    fun payOrderErrorCallback(error: String) {
        mPlaceOrderCallback?.orderResultError(error)
    }

    fun payOrderSuccessCallback(order: String, payType: Int, ext: String) {
        mPlaceOrderCallback?.orderResultSuccess(order, payType, ext)
    }

    fun paySuccessCallback(payType: Int, order: String) {
        mPlaceOrderCallback?.payResultSuccess(payType, order)
    }

    fun queryOrderStatus(
        context: Context, orderId: String, payType: Int
    ) {
        val request = PostbackRequest().apply {
            setCallBack(
                object : AbsBaseRequest.CallBack<ResponseBean<PayResponseBean>>() {
                    override fun onRequestDefeat(data: ResponseBean<*>?) {
                        Log.d(TAG, "Order interface query failed")
                        // A failed query whose response has no message reaches no callback.
                        data?.msg?.let {
                            payErrorCallback(it)
                        }
                    }

                    override fun onRequestSuccess(data: ResponseBean<PayResponseBean>?) {
                        // Only "success" and "fail" lead to a callback; any other status, or a
                        // missing data object, leaves the caller without a result.
                        if (data?.data?.status == "success") {
                            paySuccessCallback(payType, orderId)
                            // On success, the stored order record is deleted and the hosting
                            // screen is closed, so the context passed in must be an Activity or
                            // the cast throws.
                            PayOrderSql.delete(orderId)
                            (context as Activity).finish()
                            Log.d(TAG, "query pay success $orderId")
                        } else if (data?.data?.status == "fail") {
                            payErrorCallback((SDKContextHolder.getContext().getStringByName("xqhy_pay_fail")))
                            Log.d(TAG, "query pay  fail$orderId")
                        }
                    }
                })
        }
        // The order number is the only parameter sent, and the response is handled by the callback
        // set above.
        request.sendPostRequest(
            mutableMapOf(
                "order_no" to orderId
            )
        )
    }
}
