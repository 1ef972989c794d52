/*
 * Runs a checkout screen. It reads the purchase from the launching intent, fetches the available
 * payment methods into a three-column grid, and on a tap creates a server order from the purchase
 * fields plus any custom parameters. The order response is routed by numeric pay type to a client
 * SDK, a web screen or a QR-code screen, and the order number is stored locally until a result
 * arrives. Results come back through the PayCallback methods, which the SDK managers call. For
 * types 2, 22 and 24 they come instead from polling the server in onResume, driven by a weakly
 * referenced main-thread handler. While the loading icon is animating, closing and resubmitting
 * are blocked.
 */
package com.galravex.pay

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import paysdk.alipay.env.config.SdkConfig
import paysdk.module.pay.adapter.PayListAdapter
import app.pay.alipay.AlipayManager
import paysdk.module.pay.nowpay.NowPayManager
import app.pay.api.OrderCreateRequest
import app.pay.api.PayTypesRequest
import app.pay.api.PostbackRequest
import app.util.ui.ChannelState
import app.util.ui.getStringByName
import app.util.ui.setOnSafeClickListener
import paysdk.unionpay.plugin.core.AppPayLauncher
import paysdk.unionpay.plugin.core.AppPayRequest
import com.urlhttp.json.JsonConverter
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.db.pay.PayOrderSql
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.network.utils.JsonUtils
import com.galravex.lib.util.EmulatorUtils
import com.galravex.lib.util.GMToastUtils
import com.galravex.lib.util.ProxyUtils
import com.galravex.pay.bean.PayBean
import com.galravex.pay.bean.PayListBean
import com.galravex.pay.bean.PayResponseBean
import com.galravex.pay.callback.PayCallback
import com.galravex.pay.wechat.WechatPayWebActivity
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PayActivity : BaseActivity(), PayCallback {
    private lateinit var mTvGameInfo: TextView
    private lateinit var mTvPayMoney: TextView
    private lateinit var mTvPayMsg: TextView
    private lateinit var mIvback: ImageView
    private lateinit var mTvSandBox: TextView
    private var payListAdapter: PayListAdapter? = null
    private lateinit var payRcy: RecyclerView
    /**
     * Custom parameters decoded from the customParam JSON extra, or null when the extra is absent.
     * onPlaceOrder merges them under the order fields, and startCodeActivity re-encodes them for
     * the QR-code screen.
     */
    private var mParam: Map<String, Any?>? = null
    private var mPayBean: PayBean? = null

    /**
     * Pay type of the current attempt. It starts at 1, which onResume does not poll for, and is
     * overwritten before each order so that onResume and the result callbacks see the active flow.
     */
    private var payType: Int = 1
    /**
     * Server order number from the last successful order creation, empty before that. The polling
     * handler always passes this field, and the poll callbacks compare their own orderId against
     * it before closing the screen.
     */
    private var order: String = ""
    private lateinit var mLoadAnim: Animation
    private lateinit var mIvLoading: ImageView
    private var isSandBox = false

    private var nowPayManager: NowPayManager? = null

    companion object {
        private const val TAG = "GMPAY"
        private lateinit var params: HashMap<String, Any?>
    }

    /**
     * Lazy, so the handler is built on first use from onResume, checkOrderStatus or onDestroy.
     */
    private val weakHandler: WeakReferenceHandler by lazy {
        WeakReferenceHandler(this)
    }

    /**
     * 支付宝花呗 /支付宝支付
     */
    private fun aliHuaBeiPay(payInfo: String, payType: Int, orderId: String) {
        AlipayManager.instance.apply {
            payCallback = this@PayActivity
            startPay(this@PayActivity, payInfo, payType, orderId)
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        val url = intent?.data
        Log.e(TAG, "onCreate:url----- $url")
        if(url!=null){
            finish()
        }
        // The environment is switched before super.onCreate and before initView, because initView
        // reads isSandBox to show the sandbox label.
        if (1 == SDKConstant.PAY_SANDBOX) {
            SdkConfig.current = SdkConfig.Environment.SANDBOX
            isSandBox = true
            Log.d(TAG, "支付宝沙箱环境启动")
        }
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_pay"))

        // initView must run first: it creates payListAdapter and reads mPayBean. payTypes needs
        // the bean, and initListener assigns its click listener through payListAdapter?., so
        // running either earlier would silently do nothing.
        initView()
        setWindowBg()
        payTypes()
        initListener()

        // Only used once an order of type 5 or 6 succeeds, so creating it after the views is
        // enough.
        nowPayManager = NowPayManager()

    }


    private fun initListener() {
        //关闭按钮监听
        mIvback.setOnSafeClickListener {
            // A running animation on mIvLoading acts as the busy flag. Closing is refused while a
            // result poll is in progress.
            if (mIvLoading.animation == null) {
                finish()
            } else {
                GMToastUtils.show(getStringByName("xqhy_pay_payment_wait_moment"))
            }
        }

        payListAdapter?.clickListener = object : PayListAdapter.OnPayWayClickListener {
            override fun onClick(pos: Int, payType: Int) {
                when (payType) {
                    // On an emulator, types 1 and 2 go to the QR-code screen instead of creating
                    // an order here.
                    1, 2 -> {
                        if (EmulatorUtils.isEmulator()) {
                            startCodeActivity(payType)
                        } else {
                            submitOrder(payType)
                        }
                    }
                    // Unlike the other types, 5 and 6 call onPlaceOrder directly, without the busy
                    // check in submitOrder.
                    5, 6 -> {
                        this@PayActivity.payType = payType
                        onPlaceOrder()
                    }

                    12, 22, 24 -> {
                        // 12 不支持模拟器
                        if (EmulatorUtils.isEmulator() && payType == 12) {
                            GMToastUtils.show(getStringByName("xqhy_pay_method_nonsupport"))
                        } else {
                            submitOrder(payType)
                        }
                    }

                    else -> {
                    }
                }
            }


        }
    }

    private fun initView() {
        payRcy = findViewById(ProxyUtils.getControl(this, "game_pay_rcy"))
        mIvLoading = findViewById(ProxyUtils.getControl(this, "pay_loading_view"))
        mLoadAnim = AnimationUtils.loadAnimation(
            this,
            ProxyUtils.getAnim(this, "xqhy_loading")
        )
        mLoadAnim.interpolator = LinearInterpolator()

        mTvGameInfo = findViewById(ProxyUtils.getControl(this, "tv_pay_game_info"))
        mTvPayMoney = findViewById(ProxyUtils.getControl(this, "tv_pay_money"))
        mTvPayMsg = findViewById(ProxyUtils.getControl(this, "tv_pay_msg"))
        mIvback = findViewById(ProxyUtils.getControl(this, "back"))
        mTvSandBox = findViewById(ProxyUtils.getControl(this, "tv_sandbox"))
        if (isSandBox) {
            mTvSandBox.visibility = View.VISIBLE
        }

        // The safe cast leaves mPayBean null when the extra is missing or of another type.
        // onPlaceOrder and payTypes then return early.
        mPayBean = intent.getSerializableExtra("payBean") as? PayBean?
        mParam = intent.getStringExtra("customParam")?.run {
            JsonUtils.getMap(this)
        }
        Log.d(TAG, "支付自定义参数: $mParam")


        //设置关闭图标
        mIvback.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                ProxyUtils.getDrawable(this, "xqhy_icon_close"), null
            )
        )

        mPayBean?.run {
            mTvGameInfo.text = getString(
                ProxyUtils.getString(this@PayActivity, "xqhy_pay_server_role_name"),
                this.server_name, this.role_name
            )
            mTvPayMoney.text = getString(
                ProxyUtils.getString(this@PayActivity, "xqhy_pay_price"),
                this.price
            )
            mTvPayMsg.text = this.props_name
        }

        payListAdapter = PayListAdapter(this@PayActivity)

        payRcy?.layoutManager = GridLayoutManager(this, 3)
        payRcy?.adapter = payListAdapter
    }

    /**
     * 未安装处理
     * @param messageName 提示文字的资源名
     */
    private fun notInstall(messageName: String) {
        GMToastUtils.show(getStringByName(messageName))
        stopProgressAnimation()
        finish()
    }

    /**
     * 显示扫码页面
     */
    private fun startCodeActivity(payType: Int) {
        Intent(this, PayCodeActivity::class.java).run {
            // Maps the tapped type to the QR screen's type. For example, payType 2 becomes 4, and
            // payType 1 becomes 3.
            this.putExtra("payType", if (payType == 2) 4 else 3)
            this.putExtra("payBean", mPayBean)
            if (mParam != null) {
                this.putExtra("customParam", JsonConverter.objectToJson(mParam!!))
            }
            startActivity(this)
        }
        // The checkout screen closes, so back navigation from the QR screen does not return here.
        finish()
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        Log.e(TAG, "onNewIntent: ")
    }

    override fun onResume() {
        super.onResume()
        // These three types leave the app for an external payer or web screen. Returning here
        // restarts the server poll with a fresh attempt count.
        if (payType == 2 || payType == 24 || payType == 22) {
            Log.e(TAG, "onResume: 开始查询支付结果")
            startProgressAnimation()
            checkOrderNum = 0
            // First check after 500 ms. Any message makes the handler query the current order.
            weakHandler.sendEmptyMessageDelayed(0, 500)
        }
    }


    /**
     * 显示加载动画
     */
    private fun startProgressAnimation() {
        mIvLoading.visibility = View.VISIBLE
        mIvLoading.startAnimation(mLoadAnim)
    }


    /**
     * 停止加载动画
     */
    private fun stopProgressAnimation() {
        mIvLoading.clearAnimation()
        mIvLoading.visibility = View.GONE
    }

    /**
     * 订单提交
     */
    private fun submitOrder(payType: Int) {
        // Ignores the tap while the busy animation runs, so a second order is not created during
        // polling.
        if (mIvLoading.animation == null) {
            this.payType = payType
            onPlaceOrder()
        } else {
            GMToastUtils.show(getStringByName("xqhy_pay_payment_wait_moment"))
        }
    }

    /**
     * 支付跳出后返回选择
     */

    override fun payResultError() {
        // Reached through PayCallback from the SDK managers given this activity as their callback.
        // The local record for the current order is removed before closing.
        PayOrderSql.delete(order)
        finish()
        Log.d(TAG, "pay fail $order")
    }

    override fun payResultSuccess() {
        PayOrderSql.delete(order)
        finish()
        Log.d(TAG, "pay success $order")
    }

    /**
     * Number of status queries in the current poll round. onResume resets it to 0, and
     * checkOrderStatus increments it.
     */
    private var checkOrderNum = 0

    /**
     * Holds the activity only weakly, so a delayed message does not keep a destroyed screen alive.
     * If the activity is gone, the message does nothing.
     */
    class WeakReferenceHandler(activity: PayActivity) : Handler(Looper.getMainLooper()) {
        private val mRef: WeakReference<PayActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            mRef.get()?.let {
                it.checkOrderStatus(it.order)
            }
        }
    }

    private fun checkOrderStatus(orderId: String) {
        // Counted before sending, so the limit below counts queries made, not responses received.
        checkOrderNum++
        val request = PostbackRequest()
        request.setCallBack(object :
            AbsBaseRequest.CallBack<ResponseBean<PayResponseBean?>?>() {
            override fun onRequestSuccess(data: ResponseBean<PayResponseBean?>?) {
                // On success the result is reported, the local record is deleted and pending polls
                // are cancelled.
                if (data?.data?.status == "success") {
                    GMPayManager.paySuccessCallback(payType, orderId)
                    PayOrderSql.delete(orderId)
                    weakHandler.removeCallbacksAndMessages(null)
                    // Closes only if this reply is for the order currently shown, not for an older
                    // order number.
                    if (orderId == order)
                        finish()
                    Log.d(TAG, "query pay success $orderId")
                } else if (data?.data?.status == "fail") {
                    // Trace: the check at 500 ms makes count 1, and a fail reply schedules another
                    // 1000 ms later. That one makes count 2 and reschedules again. The third fail
                    // reaches 3, and polling stops with an error.
                    if (checkOrderNum >= 3) {
                        weakHandler.removeCallbacksAndMessages(null)
                        stopProgressAnimation()
                        if (orderId == order) {
                            GMPayManager.payErrorCallback(getStringByName("xqhy_pay_fail"))
                            finish()
                        }
                    } else {
                        weakHandler.sendEmptyMessageDelayed(0, 1000)
                    }
                    Log.d(TAG, "query pay  fail$orderId")
                }
            }


            override fun onRequestDefeat(data: ResponseBean<*>?) {
                Log.d(TAG, "Order interface query failed")
                // The screen closes on a failed query only when the response carries a message.
                // Otherwise it just logs.
                data?.msg?.let {
                    GMPayManager.payErrorCallback(it)
                    this@PayActivity.finish()
                }
            }
        })
        request.sendPostRequest(mutableMapOf("order_no" to orderId))
    }

    /**
     * 调用 支付动作
     */
    private fun unionAliMin(payInfo: String) {
        try {
            // Looks up the payer app's package first. If it is absent, notInstall shows a message,
            // stops the spinner and closes the screen.
            packageManager.getPackageInfo(
                "com.eg.android.AlipayGphone",
                0
            )
        } catch (e: PackageManager.NameNotFoundException) {
            notInstall("xqhy_pay_alipay_not_installed")
            return
        }

        // The server's order payload is passed through unchanged as payInfo.
        val payRequest = AppPayRequest()
        payRequest.channelCode = "04"
        payRequest.payInfo = payInfo
        AppPayLauncher.getInstance(this@PayActivity).pay(payRequest)
        // The spinner stops right after launching. onResume restarts it and polls for the result
        // when the user returns.
        stopProgressAnimation()
    }

    /**
     * The pay URL is handed to the web screen, which loads it.
     */
    private fun unionWechatH5(payUrl: String) {
        try {
            packageManager.getPackageInfo(
                "com.tencent.mm",
                0
            )
        } catch (e: PackageManager.NameNotFoundException) {
            notInstall("xqhy_pay_wechat_not_installed")
            return
        }
        // Unlike weChatH5, no referer extra is added; only the URL goes to the web screen.
        val intent = Intent(this@PayActivity, WechatPayWebActivity::class.java)
        intent.putExtra("URL", payUrl)
        startActivity(intent)
        stopProgressAnimation()
    }

    /**
     * 微信H5支付
     */
    private fun weChatH5(webUrl: String, referer: String) {
        // Same installed-app check as unionWechatH5, using the same message.
        try {
            packageManager.getPackageInfo("com.tencent.mm", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            notInstall("xqhy_pay_wechat_not_installed")
            return
        }
        val intent = Intent(this@PayActivity, WechatPayWebActivity::class.java)
        intent.putExtra("URL", webUrl)
        intent.putExtra("referer", referer)
        startActivity(intent)
        stopProgressAnimation()
    }

    /**
     * 下单
     */
    private fun onPlaceOrder() {
        // Without a purchase there is nothing to order, so the tap is ignored and only a log line
        // is written.
        if (mPayBean == null) {
            Log.d(TAG, "payBean is null")
            return
        }
        //添加自定义参数
        val customParams = mutableMapOf<String, Any?>()
        if (mParam != null) {
            customParams.putAll(mParam!!)
        }

        // mutableMapOf returns a LinkedHashMap, which is a HashMap subclass, so this cast
        // succeeds.
        val orderParams = mutableMapOf(
            "game_id" to mPayBean?.game_id,
            "main_servid" to mPayBean?.main_servid,
            "main_server_name" to mPayBean?.main_server_name,
            "server_id" to mPayBean?.server_id,
            "role_id" to mPayBean?.role_id,
            "server_name" to mPayBean?.server_name,
            "trade_no" to mPayBean?.trade_no,
            "price" to mPayBean?.price,
            "props_name" to mPayBean?.props_name,
            "role_name" to mPayBean?.role_name,
            "payplatform2cp" to mPayBean?.payplatform2cp,
            "uid" to mPayBean?.userId,
            "prodid" to mPayBean?.prodid,
            "sdk_version" to 1,
            "scene" to 10,
            "role_level" to mPayBean?.role_level,
            "job_id" to mPayBean?.job_id,
            "job_name" to mPayBean?.job_name,
            "pay_way" to payType
        ) as HashMap<String, Any?>


        PayActivity.params = orderParams

        // The merged map is a plain LinkedHashMap, so the cast to MutableMap succeeds and
        // "_client_env" can be added further down. Keys in orderParams are on the right of the plus,
        // so they override any custom parameter with the same name: a custom "price" never reaches
        // the server.
        val params = (customParams + orderParams) as MutableMap<String, Any?>

        Log.d(TAG, "params: $params")
        // Records the chosen type in ChannelState before the request is sent.
        ChannelState.channelType = payType
        val request = OrderCreateRequest()
        request.setCallBack(object :
            AbsBaseRequest.CallBack<ResponseBean<PayResponseBean?>?>() {
            override fun onRequestSuccess(data: ResponseBean<PayResponseBean?>?) {
                // toString on a missing order_no gives the text "null", which then becomes the
                // stored order number.
                order = data?.data?.order_no.toString()

                //下单返回
                GMPayManager.payOrderSuccessCallback(order, payType, data?.data?.ext.toString())

                // Routes the order payload by pay type; any other type does nothing here. After
                // routing, the order is always inserted into PayOrderSql with the current local
                // time, product id and price, and payResultSuccess, payResultError or the poll
                // deletes it later.
                when (payType) {
                    1, 12 -> {
                        //支付宝支付
                        data?.data?.order?.let {
                            aliHuaBeiPay(it, payType, order)
                        }
                    }
                    22 -> {
                        //银联支付
                        data?.data?.order?.let {
                            unionAliMin(it)
                        }
                    }
                    24 -> {
                        //银联微信H5
                        data?.data?.order?.let {
                            unionWechatH5(it)
                        }
                    }
                    2 -> {
                        //微信H5
                        weChatH5(data?.data?.MWeb_url.toString(), data?.data?.referer.toString())
                    }
                    5 -> {
                        //ipaynow 插件支付
                        nowPayManager?.bind(this@PayActivity)
                        nowPayManager?.run {
                            plugin?.let {
                                it.setCustomLoading(loadingDialog).setCallResultReceiver(this)
                                    .pay(data?.data?.order)
                                // Copies the type and order number into the manager so its result
                                // handling refers to this attempt.
                                this.payType = this@PayActivity.payType
                                this.order = this@PayActivity.order
                            }
                        }
                        nowPayManager?.callback = this@PayActivity
                    }
                    6 -> {
                        //ipaynow 插件小程序支付
                        nowPayManager?.bind(this@PayActivity)
                        nowPayManager?.run {
                            plugin?.let {
                                // Identical to type 5 except for setMiniProgramEnv(0) before
                                // paying.
                                it.setCustomLoading(loadingDialog).setMiniProgramEnv(0)
                                    .setCallResultReceiver(this).pay(data?.data?.order)
                                this.payType = this@PayActivity.payType
                                this.order = this@PayActivity.order
                            }
                        }
                        nowPayManager?.callback = this@PayActivity
                    }

                }


                //订单写入数据库
                PayOrderSql.insert(
                    order,
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
                    mPayBean!!.prodid,
                    mPayBean!!.price
                )
            }

            override fun onRequestDefeat(data: ResponseBean<*>?) {
                // A failure without a response body leaves the screen open and the error
                // unreported.
                data?.run {
                    GMPayManager.payOrderErrorCallback(this.msg)
                    GMToastUtils.show(this.msg)
                    stopProgressAnimation()
                    this@PayActivity.finish()
                }
            }
        })

        // Added to the merged map just before sending, after the callback is set, so the logged
        // params above do not include it.
        params["_client_env"] = HttpConstant.CLIENT_ENV

        request.sendPostRequest(params)


    }


    /**
     * 支付方式获取
     */
    private fun payTypes() {
        // The payment list is not requested without a purchase, so the grid stays empty.
        if (mPayBean == null) {
            Log.d(TAG, "payBean is null")
            return
        }

        val payTypeRequest = PayTypesRequest()

        payTypeRequest.setCallBack(object :
            AbsBaseRequest.CallBack<ResponseBean<ArrayList<PayListBean>?>?>() {
            override fun onRequestSuccess(data: ResponseBean<ArrayList<PayListBean>?>?) {
                // An empty or missing list keeps whatever the adapter already holds.
                if (!data?.data.isNullOrEmpty()) {
                    payListAdapter?.apply {
                        data?.data?.let {
                            payList?.clear()
                            // Replaces the adapter's list with the response list itself, then
                            // refreshes the whole grid.
                            payList = it
                            notifyDataSetChanged()
                        }
                    }
                }
            }

            override fun onRequestDefeat(data: ResponseBean<*>?) {
                Log.d(TAG, data?.msg.toString())

            }
        })

        // Methods are requested for this game, price and user only. A failure is just logged.
        payTypeRequest.sendPostRequest(mutableMapOf(
            "game_id" to mPayBean?.game_id,
            "price" to mPayBean?.price,
            "uid" to mPayBean?.userId
        ))

    }

    override fun onDestroy() {
        // Cancels pending status polls so no query runs after the screen is gone.
        nowPayManager?.plugin?.onActivityDestroy()
        weakHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
