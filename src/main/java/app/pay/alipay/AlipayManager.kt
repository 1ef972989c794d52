/*
 * Runs an Alipay payment off the main thread and reports its outcome on the main thread. startPay
 * stores the pay type and order id in this singleton, then starts a thread where PayTask.payV2
 * blocks until the payment ends. The result map is posted, with what set to 1, to AlipayHandler on
 * the main looper. The handler reads the status and calls GMPayManager's success callback with the
 * stored pay type and order id, or its error callback with a localized failure text. It then
 * notifies payCallback.
 */
package app.pay.alipay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import app.util.ui.getStringByName
import com.alipay.sdk.app.PayTask
import com.galravex.lib.SDKContextHolder
import com.galravex.pay.GMPayManager
import com.galravex.pay.callback.PayCallback
import java.lang.ref.WeakReference

object AlipayManager {

    /** The manager itself, for callers that use it as a singleton instance. */
    @JvmStatic
    val instance: AlipayManager
        get() = this

    /**
     * Optional listener, notified after GMPayManager; when it is null only GMPayManager hears the
     * outcome.
     */
    var payCallback: PayCallback? = null
    /**
     * This field and orderId hold the values from the latest startPay call and are read when the
     * result arrives.
     */
    private var payType: Int = 1
    private var orderId: String = ""
    private val handler: AlipayHandler = AlipayHandler(SDKContextHolder.getApplicationContext())

    fun startPay(activity: Activity, orderInfo: String?, payType: Int, orderId: String) {
        this.payType = payType
        this.orderId = orderId
        val alipayRunnable = Runnable {
            payInBackground(activity, orderInfo)
        }
        val alipayThread = Thread(alipayRunnable)
        alipayThread.start()
    }

    private fun payInBackground(activity: Activity, orderInfo: String?) {
        // payV2 blocks until the payment flow ends, which is why this runs on its own thread.
        val alipay = PayTask(activity)
        val result: MutableMap<String, String> = alipay.payV2(orderInfo, true)
        val msg = Message()
        // The handler parses the result only when what is 1; any other code is treated as a
        // failure.
        msg.what = 1
        msg.obj = result
        handler.sendMessage(msg)
    }

    class AlipayHandler(context: Context) : Handler(Looper.getMainLooper()) {
        /**
         * If the context has been collected, the message is dropped and no callback fires.
         */
        private val contextRef = WeakReference(context)
        override fun handleMessage(msg: Message) {
            contextRef.get()?.let {
                if (msg.what == 1) {
                    val payResult = AlipayResult(msg.obj as MutableMap<String, String>)

                    // 同步返回码
                    val resultStatus: String = payResult.resultStatus

                    //打印支付结果
                    Log.e("GMPAY", "支付宝支付结果: $payResult")

                    // Only status "9000" counts as success; every other status takes the error
                    // branch.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        GMPayManager.paySuccessCallback(payType, orderId)
                        payCallback?.payResultSuccess()
                        handler.removeCallbacksAndMessages(null)
                    } else {
                        //支付失败...
                        GMPayManager.payErrorCallback(getStringByName(
                            SDKContextHolder.getContext(), "xqhy_pay_fail"
                        ))
                        payCallback?.payResultError()
                        handler.removeCallbacksAndMessages(null)
                    }
                } else {
                    //支付失败...
                    GMPayManager.payErrorCallback(getStringByName(
                        SDKContextHolder.getContext(), "xqhy_pay_fail"
                    ))
                    payCallback?.payResultError()
                    handler.removeCallbacksAndMessages(null)
                }
            }
        }
    }


}
