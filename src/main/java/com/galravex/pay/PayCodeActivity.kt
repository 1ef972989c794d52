/*
 * Runs a payment screen that shows a QR code and keeps checking the order until the screen closes.
 * When created, it reads a PayBean, a pay type and optional JSON custom parameters from the
 * intent, fills the labels and sends an order-creation request. On success it saves the order
 * number, reports it to GMPayManager, shows the decoded QR image, starts PayCodeCountdown from
 * expire_time, records the order in PayOrderSql and begins polling. Polling goes through
 * WeakActivityHandler: the first message comes after 10 s and each handled message schedules the
 * next, until onDestroy clears the handler.
 */
package com.galravex.pay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import app.pay.api.OrderCreateRequest
import app.util.ui.ChannelState
import app.util.ui.setOnSafeClickListener
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.db.pay.PayOrderSql
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.network.utils.JsonUtils
import com.galravex.lib.util.GMToastUtils
import com.galravex.lib.util.ProxyUtils
import com.galravex.pay.bean.PayBean
import com.galravex.pay.bean.PayResponseBean
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PayCodeActivity : BaseActivity() {

    /**
     * Defaults to 3 and is replaced by the "payType" extra. It picks the payment name in tvDesc:
     * 1, 12 and 3 give one name, 2 and 4 another, and any other value gives empty text. It is also
     * sent as pay_way and used for status queries.
     */
    var payType = 3

    /**
     * Empty until the create request succeeds, so a close before that queries with an empty order.
     */
    var order = ""
    private lateinit var imgPayCode: ImageView
    lateinit var tvCountDown: TextView
    private lateinit var tvAmount: TextView
    private lateinit var tvProductName: TextView
    private lateinit var tvServer: TextView
    private lateinit var tvDesc: TextView
    private lateinit var imgClose: ImageView
    lateinit var tvPayCodeExpired: TextView
    /**
     * Created on first use. It holds only a weak reference to this activity.
     */
    val weakHandler: WeakActivityHandler by lazy { WeakActivityHandler(this) }

    private var countDownTimer: CountDownTimer? = null

    private var mPayBean: PayBean? = null

    private var mParam: Map<String, Any?>? = null

    companion object {
        private const val TAG = "GMPAY"
        /**
         * Shared by every instance of the screen. It is reassigned in submitOrder when a PayBean
         * is present and is read right after that.
         */
        private lateinit var params: HashMap<String, Any?>
    }

    /**
     * Removes the PNG data-URI prefix wherever it appears and decodes the rest. Bad base64 returns
     * null through the catch. Bytes that are not an image also give null from decodeByteArray, so
     * setImageBitmap then clears the image.
     */
    private fun decodeBase64ToBitmap(base64: String): android.graphics.Bitmap? {
        return try {
            val imageBytes = if (base64.contains("data:image/png;base64,")) {
                Base64.decode(base64.replace("data:image/png;base64,", ""), Base64.DEFAULT)
            } else {
                Base64.decode(base64, Base64.DEFAULT)
            }
            android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun initListener() {
        imgClose.setOnSafeClickListener {
            // Runs one last status query for the current order before finishing. Polling itself
            // stops in onDestroy.
            GMPayManager.queryOrderStatus(this, order, payType)
            finish()
        }
    }

    private fun initView() {

        imgPayCode = findViewById(ProxyUtils.getControl(this, "img_pay_code"))
        tvCountDown = findViewById(ProxyUtils.getControl(this, "tv_countdown"))
        tvAmount = findViewById(ProxyUtils.getControl(this, "tv_pay_code_amount"))
        tvProductName = findViewById(ProxyUtils.getControl(this, "tv_pay_code_product_name"))
        tvServer = findViewById(ProxyUtils.getControl(this, "tv_pay_code_server"))
        tvDesc = findViewById(ProxyUtils.getControl(this, "tv_pay_code_desc"))
        tvPayCodeExpired = findViewById(ProxyUtils.getControl(this, "tv_pay_code_expired"))
        imgClose = findViewById(ProxyUtils.getControl(this, "pay_code_close"))

        // The as? cast gives null when the extra is missing or of another type. The bean labels
        // then stay unset, and submitOrder returns without sending anything.
        mPayBean = intent.getSerializableExtra("payBean") as? PayBean
        payType = intent.getIntExtra("payType", 3)
        // The custom map is parsed only when the extra is present.
        intent.getStringExtra("customParam")?.let {
            mParam = JsonUtils.getMap(it)
        }
        Log.d(TAG, "支付自定义参数: $mParam")

        mPayBean?.let {
            tvServer.text = getString(
                ProxyUtils.getString(this, "xqhy_pay_server_role_name"),
                it.server_name,
                it.role_name
            )
            tvAmount.text = getString(ProxyUtils.getString(this, "xqhy_pay_price"), it.price)
            tvProductName.text = getString(ProxyUtils.getString(this, "xqhy_pay_product_name"), it.props_name)
        }
        tvDesc.text = getString(
            ProxyUtils.getString(this, "xqhy_pay_code_desc"), when (payType) {
                1, 12 -> "支付宝"
                2, 4 -> "微信"
                3 -> "支付宝"
                else -> ""
            }
        )

        // The order is sent as soon as the views are filled, before onCreate goes on to
        // setWindowBg and initListener.
        submitOrder()

    }

    /**
     * 开始倒计时
     * @param time Long
     */
    private fun startCountdown(time: Long) {
        // An order answered after the screen closed starts nothing that onDestroy would stop.
        if (isDestroyed) return
        // The started timer is kept so that stopCountdown can cancel it.
        countDownTimer = PayCodeCountdown(time, this).start()
    }


    /**
     * 开始定时查询
     */
    private fun startQuery() {
        if (isDestroyed) return
        // The first query comes 10 s after a successful order. The posted runnable sends message
        // 0, and handleMessage then keeps the loop going.
        weakHandler.postDelayed({
            weakHandler.sendEmptyMessage(0)
        }, 10 * 1000)
    }

    /**
     * 停止倒计时
     */
    private fun stopCountdown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_pay_code"))
        initView()
        setWindowBg()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopCountdown()
        // Passing null removes every pending runnable and message, which ends the polling loop.
        weakHandler.removeCallbacksAndMessages(null)
    }

    private fun submitOrder() {

        if (mPayBean == null) {
            Log.d(TAG, "payBean is null")
            return
        }
        // Custom parameters go in first, and the fixed keys then overwrite any entries with the
        // same name. For example, a customParam of {"scene":5} is sent as scene 10.
        val orderParams = mutableMapOf<String, Any?>().apply {
            mParam?.let {
                putAll(it)
            }


            mPayBean?.let {
                PayCodeActivity.params = linkedMapOf(
                    "game_id" to it.game_id,
                    "main_servid" to it.main_servid,
                    "main_server_name" to it.main_server_name,
                    "server_id" to it.server_id,
                    "role_id" to it.role_id,
                    "server_name" to it.server_name,
                    "trade_no" to it.trade_no,
                    "price" to it.price,
                    "props_name" to it.props_name,
                    "role_name" to it.role_name,
                    "payplatform2cp" to it.payplatform2cp,
                    "uid" to it.userId,
                    "prodid" to it.prodid,
                    "sdk_version" to 1,
                    "scene" to 10,
                    "role_level" to it.role_level,
                    "job_id" to it.job_id,
                    "job_name" to it.job_name,
                    "pay_way" to payType,
                    "is_code_img" to 1
                )
                putAll(PayCodeActivity.params)
            }
        }
        Log.d(TAG, "params: $orderParams")

        // The pay type is stored in ChannelState before the request is sent.
        ChannelState.channelType = payType
        OrderCreateRequest().apply {
            setCallBack(object : AbsBaseRequest.CallBack<ResponseBean<PayResponseBean>>() {
                override fun onRequestSuccess(data: ResponseBean<PayResponseBean>?) {
                    // Stored on the activity so that the handler and the close button query this
                    // order.
                    order = data?.data?.order_no.toString()
                    GMPayManager.payOrderSuccessCallback(
                        order,
                        payType,
                        data?.data?.ext.toString()
                    )
                    imgPayCode.setImageBitmap(data?.data?.qr_img?.let { decodeBase64ToBitmap(it) })
                    // The value is multiplied by 1000 before it reaches startCountdown, so 300
                    // becomes 300000. No countdown starts when expire_time is absent.
                    data?.data?.expire_time?.let {
                        Log.d(TAG, "time:$it")
                        // 设置倒计时
                        startCountdown(it.toLong() * 1000)
                    }
                    // Saves the order with the current local time as "yyyy-MM-dd HH:mm:ss".
                    // mPayBean was checked for null at the start of submitOrder.
                    PayOrderSql.insert(
                        order,
                        SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss",
                            Locale.getDefault()
                        ).format(Date()),
                        mPayBean!!.prodid,
                        mPayBean!!.price
                    )
                    //开始查询订单
                    startQuery()
                }

                // A null failure response is ignored. Otherwise its msg goes both to GMPayManager
                // and to a toast.
                override fun onRequestDefeat(data: ResponseBean<*>?) {
                    data?.let {
                        GMPayManager.payOrderErrorCallback(it.msg)
                        GMToastUtils.show(it.msg)
                    }

                }
            })
            // The client environment is added last, just before the POST.
            orderParams["_client_env"] = HttpConstant.CLIENT_ENV
            sendPostRequest(orderParams)
        }
    }

    /**
     * Runs on the main looper. The weak reference lets the activity be collected while messages
     * are still pending.
     */
    class WeakActivityHandler(activity: PayCodeActivity) : Handler(Looper.getMainLooper()) {
        @JvmField
        val activityRef: WeakReference<PayCodeActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()
            if (activity != null) {
                // The next message is scheduled before the query, which gives one query every 10
                // s. Once the activity is gone, nothing is rescheduled and the loop ends.
                this.sendEmptyMessageDelayed(0, 10 * 1000)
                GMPayManager.queryOrderStatus(
                    activity,
                    activity.order,
                    activity.payType
                )
            }
        }
    }

}
