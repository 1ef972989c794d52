/*
 * Forwards game lifecycle events (SDK start-up, login, registration, role creation, orders,
 * payments, level changes, custom events, resume, pause and exit) to one analytics or attribution
 * SDK, chosen by the value of HttpConstant.SDK_TRIPARTITE. Every event method, and onPaySubmit,
 * does nothing unless tripartiteSdkInit has set mPermission to 1. preInit is not gated: it reads
 * channel ids from the Hume channel data, TurboHelper and the installed APK, and writes them into
 * HttpConstant fields. A payment either goes straight to onPaySubmit or, when
 * SDKConstant.IS_INIT_PAY is set, first goes to the server through checkOrderStatus. When
 * HttpConstant.LAUNCH_MODEL is true, each successful SDK call is also recorded with StatisManager
 * under an event name specific to that platform.
 */
package com.galravex.tripartite

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.kwai.monitor.log.TurboAgent
import com.kwai.monitor.log.TurboConfig
import com.kwai.monitor.payload.TurboHelper
import com.qq.gdt.action.ActionUtils
import com.qq.gdt.action.GDTAction
import com.reyun.tracking.sdk.InitParameters
import com.reyun.tracking.sdk.Tracking
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.db.pay.PayOrderSql
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.utils.JsonUtils
import com.galravex.lib.util.TimeUtils
import com.galravex.statistics.StatisManager
import com.galravex.tripartite.bean.PushDataInfoResponse
import vendor.analytics.hume.channel.ChannelInitializer
import vendor.analytics.common.apk.channel.reader.impl.ApkChannelReader
import vendor.analytics.report.GameReporter
import vendor.analytics.report.log.LogManager
import vendor.signature.apk.block.exception.ApkSignatureBlockNotFoundException
import vendor.tripartite.core.request.OrderStatusRequest
import vendor.tripartite.core.tiktok.TiktokEventReporter
import vendor.tripartite.core.session.UserSession
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton whose only own mutable state is mPermission. All configuration (which platform is
 * chosen, app keys, channels, LAUNCH_MODEL) is read from the HttpConstant and SDKConstant globals
 * on every call, so changing those values takes effect on the next event without any reset.
 */
object TripartiteSdkManager {
    /**
     * Permission flag, 0 until tripartiteSdkInit stores the value it receives. Only the value 1
     * enables reporting; 0 or any other number makes every gated method return early, after an
     * error or warning log in most of them.
     */
    @Suppress("PropertyName")
    private var mPermission = 0

    /**
     * 支付事件监听
     */
    @JvmStatic
    fun onPay(product_type: String, product_name: String, product_id: String, order: String, payment_channel: String, amount: Int) {
        // Server-checked mode: the payment is not reported here. The order is sent to the server
        // with checkOrderStatus, and this path runs even when mPermission is not 1. In the other
        // mode the payment is reported at once with type 0, which on the TIKTOK branch means a
        // purchase event.
        if (SDKConstant.IS_INIT_PAY) {
            // The order request takes the amount as a string, so 6 becomes "6".
            checkOrderStatus(order, product_id, payment_channel, amount.toString())
        } else {
            onPaySubmit(product_type, product_name, product_id, order, payment_channel, amount, 0)
        }
    }

    /**
     * type selects the Tiktok event: 0 reports a purchase, 1 reports game_addiction, and any other
     * value reports nothing. The other platforms ignore type and always report a payment. Every
     * call is dropped unless tripartiteSdkInit set mPermission to 1.
     */
    private fun onPaySubmit(product_type: String, product_name: String, product_id: String, order: String, payment_channel: String, amount: Int, type: Int) {
        // Gate shared by all reporting paths. This includes payments that come back through
        // submitPayment, so server-confirmed orders are also dropped until permission is 1.
        if (mPermission != 1) {
            Log.e("SDKConfigure", "三方模块没有权限,请联系运营获取权限")
            return
        }
        // Only the TIKTOK, MONITOR, GAT and UMENG platforms have a payment branch. For TRACKING or
        // any other configured value, the call ends here with nothing reported and nothing logged.
        when (HttpConstant.SDK_TRIPARTITE) {
            HttpConstant.TIKTOK_TRIPARTITE -> {
                when (type) {
                    0 -> {
                        // Only type 0 checks the TIKTOK key and channel. The type 1 branch below
                        // reports without checking them.
                        if (HttpConstant.TIKTOK_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                            Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
                        } else if (TextUtils.isEmpty(HttpConstant.SDK_JL_KEY) || TextUtils.isEmpty(HttpConstant.SDK_JL_CHANNEL)) {
                            Log.e("SDKConfigure", "巨量AppID或巨量Channel为空,请在配置文件添加")
                        } else {
                            try {
                                // Builds the purchase payload with a fixed quantity of 1, currency
                                // CNY and success set to true. The amount is passed unscaled, so
                                // amount 6 gives currency_amount 6.
                                val data = JSONObject()
                                data.put("content_type", product_type)
                                data.put("content_name", product_name)
                                data.put("content_id", product_id)
                                data.put("content_num", 1)
                                data.put("payment_channel", payment_channel)
                                data.put("currency", "CNY")
                                data.put("is_success", true) // 定单支付是否成功
                                data.put("currency_amount", amount) // 货币数量
                                GameReporter.instance.report("purchase", data, 1)
                            } catch (e: JSONException) {
                                // A JSONException only stops the GameReporter call. The
                                // LAUNCH_MODEL mirror below sits outside the try block, so it
                                // still runs.
                                LogManager.getInstance().logError(Collections.singletonList(
                                        "GameReportHelper"), "JSON handle failed", e)
                            }
                            // The mirror copies the reporter's ssid, did and iid next to the
                            // product fields, so the StatisManager record can be matched with what
                            // GameReporter sent.
                            if (HttpConstant.LAUNCH_MODEL) {
                                val dataMap = LinkedHashMap<String, Any>()
                                dataMap["tiktok_ssid"] = GameReporter.instance.ssid as Any
                                dataMap["tiktok_did"] = GameReporter.instance.did as Any
                                dataMap["tiktok_installID"] = GameReporter.instance.iid as Any
                                dataMap["product_type"] = product_type
                                dataMap["product_name"] = product_name
                                dataMap["product_id"] = product_id
                                dataMap["product_num"] = 1
                                dataMap["payment_channel"] = payment_channel
                                dataMap["isSuccess"] = true
                                dataMap["amount"] = amount
                                StatisManager.setOnEvent("tiktokEvent_onPurchase", dataMap)
                            }
                        }
                    }
                    // Type 1 sends a game_addiction event with a fixed origin_event value through
                    // TiktokEventReporter instead of GameReporter, and nothing is mirrored to
                    // StatisManager.
                    1 -> {
                        val data = JSONObject()
                        data.put("origin_event", "关键行为")

                        TiktokEventReporter.report("game_addiction", data)
                    }
                }
            }
            HttpConstant.MONITOR_TRIPARTITE -> {
                if (HttpConstant.MONITOR_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                    Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
                } else if (TextUtils.isEmpty(HttpConstant.SDK_KS_KEY) || TextUtils.isEmpty(HttpConstant.SDK_KS_NAME)) {
                    Log.e("SDKConfigure", "快手AppID或快手appName为空,请在配置文件添加")
                } else {
                    // TurboAgent takes the amount as a double, so 6 becomes 6.0.
                    TurboAgent.onPay(amount.toDouble())

                    if (HttpConstant.LAUNCH_MODEL) {
                        val pay = LinkedHashMap<String, Any>()
                        pay["amount"] = amount.toDouble()
                        pay["ks_onPay"] = "快手支付成功"
                        StatisManager.setOnEvent("ksEvent_onPay", pay)
                    }
                }
            }
            HttpConstant.GAT_TRIPARTITE -> {
                if (HttpConstant.GAT_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                    Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
                } else if (TextUtils.isEmpty(HttpConstant.SDK_GDT_ID) || TextUtils.isEmpty(HttpConstant.SDK_GDT_KEY)) {
                    Log.e("SDKConfigure", "广点通userActionSetId或广点通appSecretKey为空,请在配置文件添加")
                } else {
                    // Only this branch scales the amount by 100 before passing it on: amount 6 is
                    // sent as 600. The quantity is fixed at 1, the currency is CNY and success is
                    // true.
                    ActionUtils.onPurchase(product_type, product_name, product_id, 1, payment_channel, "CNY", amount * 100, true)

                    if (HttpConstant.LAUNCH_MODEL) {
                        val pay = LinkedHashMap<String, Any>()
                        pay["product_type"] = product_type
                        pay["product_name"] = product_name
                        pay["product_id"] = product_id
                        pay["product_num"] = 1
                        pay["isSuccess"] = true
                        pay["amount"] = amount
                        pay["gdt_onPurchase"] = "广点通支付成功"
                        StatisManager.setOnEvent("gdtEvent_onPurchase", pay)
                    }
                }
            }
            HttpConstant.UMENG_TRIPARTITE -> {
                if (HttpConstant.UMENG_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                    Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
                } else if (TextUtils.isEmpty(HttpConstant.SDK_UM_KEY) || TextUtils.isEmpty(
                                HttpConstant.SDK_UM_CHANNEL)) {
                    Log.e("SDKConfigure", "友盟AppKey或友盟channel为空,请在配置文件添加")
                } else {
                    // userid comes from UserSession.userId, which is written only by the UMENG
                    // branches of onLogin and onRegister. A payment before either call sends
                    // whatever UserSession held before.
                    val map = LinkedHashMap<String, String>()
                    map["userid"] = UserSession.userId
                    map["orderid"] = order
                    map["item"] = product_name
                    map["amount"] = amount.toString()
                    // Sent as the "__finish_payment" event with string values only, because the
                    // map is typed String to String and the amount is converted with toString.
                    MobclickAgent.onEvent(SDKContextHolder.getContext(), "__finish_payment", map)

                    if (HttpConstant.LAUNCH_MODEL) {
                        val pay = LinkedHashMap<String, Any>()
                        pay["userid"] = UserSession.userId
                        pay["orderid"] = order
                        pay["amount"] = amount.toString()
                        pay["um_onPay"] = "友盟支付成功"
                        StatisManager.setOnEvent("umEvent_onPay", pay)
                    }
                }
            }
        }
    }

    /**
     * 订单查询
     */
    private fun checkOrderStatus(order: String, product_id: String, payment_channel: String, amount: String) {
        // A new request object is built for each order, and its callback is bound to this order
        // number, so several checks can be in flight at once without sharing a callback.
        val orderStatusRequest = OrderStatusRequest()
        orderStatusRequest.setCallBack(OrderStatusCallback(order))
        // The platform_id sent is the currently selected platform constant, so the server sees
        // which SDK the order would be reported to.
        orderStatusRequest.sendPostRequest(mutableMapOf(
                "order" to order,
                "platform_id" to HttpConstant.SDK_TRIPARTITE,
                "product_id" to product_id,
                "pay_channel" to payment_channel,
                "amount" to amount
        ))
    }

    /**
     * 根据推送的订单信息上报支付
     */
    internal fun submitPayment(item: PushDataInfoResponse, actionType: Int) {
        // Parses amount with Integer.parseInt. A non-integer string such as "6.00" or "" throws
        // NumberFormatException, which is not caught here. actionType becomes onPaySubmit's type:
        // 0 for a purchase and 1 for game_addiction on the TIKTOK branch, while other platforms
        // ignore it.
        onPaySubmit(item.product_type, item.product_name, item.product_id, item.order,
                item.payment_channel, Integer.parseInt(item.amount), actionType)
    }

    /**
     * 预初始化, 读取各投放渠道号
     *
     * @param context 上下文
     */
    @JvmStatic
    fun preInit(context: Context) {
        // Runs without the mPermission gate. The Umeng pre-initialisation happens only when UMENG
        // is selected and both its key and channel are set. The three channel lookups below run in
        // a fixed order (Hume, then TurboHelper, then the APK), and each non-empty result
        // overwrites SDK_AD_CHANNEL. For example, Hume "a", TurboHelper empty and APK "b" leaves
        // SDK_AD_CHANNEL as "b".
        if (HttpConstant.SDK_TRIPARTITE == HttpConstant.UMENG_TRIPARTITE) {
            if (HttpConstant.UMENG_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_UM_KEY) || TextUtils.isEmpty(
                            HttpConstant.SDK_UM_CHANNEL)) {
                Log.e("SDKConfigure", "友盟AppKey或友盟channel为空,请在配置文件添加")
            } else {
                UMConfigure.preInit(context, HttpConstant.SDK_UM_KEY, HttpConstant.SDK_UM_CHANNEL)
            }
        }

        // Hume 渠道信息
        if (!ChannelInitializer.initialized) {
            // The initialized flag is set right after init, so later preInit calls in the same
            // process skip ChannelInitializer.init.
            ChannelInitializer.init(context)
            ChannelInitializer.initialized = true
        }
        if (!ChannelInitializer.initialized) {
            ChannelInitializer.init(context)
            ChannelInitializer.initialized = true
        }
        // Prefers the first channel source and falls back to the second. If both are empty,
        // channelInfo is "" and JSON parsing is skipped.
        val channelInfo: String? = when {
            !TextUtils.isEmpty(ChannelInitializer.channelSources[0]) -> ChannelInitializer.channelSources[0]
            !TextUtils.isEmpty(ChannelInitializer.channelSources[1]) -> ChannelInitializer.channelSources[1]
            else -> ""
        }
        // Parses the channel string as a flat JSON object into a String map, reading each value
        // with getString. A malformed string, or any other exception, leaves channelMap null
        // instead of failing preInit.
        var channelMap: HashMap<String, String>? = null
        if (!TextUtils.isEmpty(channelInfo)) {
            try {
                val json = JSONObject(channelInfo)
                val keys = json.keys()
                val parsed = HashMap<String, String>()
                while (keys.hasNext()) {
                    val key = keys.next()
                    parsed[key] = json.getString(key)
                }
                channelMap = parsed
            } catch (e: JSONException) {
                e.printStackTrace()
                channelMap = null
            } catch (e: Exception) {
                e.printStackTrace()
                channelMap = null
            }
        }
        // A null or empty map gives "". A map without a hume_channel_id key gives null. Both cases
        // leave humeChannel as "" below.
        val humeChannelId: String? = if (channelMap != null && channelMap.size > 0) {
            channelMap["hume_channel_id"]
        } else {
            ""
        }
        var humeChannel: String? = ""
        if (!TextUtils.isEmpty(humeChannelId)) {
            humeChannel = humeChannelId
        }
        // Only a non-empty Hume id overwrites SDK_PROMOTE_INFO and SDK_AD_CHANNEL. Otherwise the
        // earlier configured values stay in place.
        if (!humeChannel.isNullOrEmpty()) {
            HttpConstant.SDK_PROMOTE_INFO = humeChannel
            HttpConstant.SDK_AD_CHANNEL = humeChannel
        }
        Log.d("HumeSDK", "channel: $humeChannel")

        // 快手渠道
        val ksChannel = TurboHelper.getChannel(context)
        // A non-empty channel from TurboHelper replaces whatever the Hume step wrote into
        // SDK_AD_CHANNEL.
        if (!ksChannel.isNullOrEmpty()) {
            HttpConstant.SDK_PROMOTE_KS = ksChannel
            HttpConstant.SDK_AD_CHANNEL = ksChannel
        }
        Log.d("KsSDK", "channel: $ksChannel")

        // 广点通渠道: 先读 V2 签名块, 读不到再读 zip 注释
        if (ApkChannelReader.cachedChannel == null) {
            // The APK is read only while ApkChannelReader.cachedChannel is null. If both the
            // signing-block read and the comment read find nothing, the cache stays null, so every
            // later preInit opens the APK again.
            val sourceDir: String? = try {
                context.applicationInfo?.sourceDir
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
            val apkFile = File(sourceDir)
            println("try to read channel info from apk : " + apkFile.absolutePath)
            var channel: String? = null
            if (apkFile.exists() && apkFile.isFile) {
                // Reads the id-to-value pairs of the APK signing block. An IOException, or an APK
                // without a signing block, gives a null map, so the value lookup below yields
                // null.
                val idValueMap: Map<Int, ByteBuffer>? = try {
                    ApkChannelReader.getIdValues(ApkChannelReader.getApkSigningBlock(apkFile))
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                } catch (e: ApkSignatureBlockNotFoundException) {
                    println("APK : " + apkFile.absolutePath + " not have apk signature block")
                    null
                }
                println("getByteBufferValueById , destApk " + apkFile.absolutePath
                        + " IdValueMap = " + idValueMap)
                // Takes the signing-block entry stored under the fixed id used here. The map is
                // null or lacks that id when there is no entry.
                val buffer = idValueMap?.get(-2012129793)
                println("getByteValueById , id = -2012129793 , value = " + buffer)
                // Copies only the bytes between position and limit, shifted by arrayOffset, and
                // leaves the buffer's own position unchanged. For offset 0, position 4 and limit
                // 10, that is six bytes.
                val bytes = if (buffer != null) {
                    Arrays.copyOfRange(buffer.array(), buffer.arrayOffset() + buffer.position(),
                            buffer.arrayOffset() + buffer.limit())
                } else {
                    null
                }
                // An empty value is treated the same as a missing one (null), which sends the
                // lookup to the zip-comment fallback below.
                channel = if (bytes != null && bytes.isNotEmpty()) {
                    String(bytes, Charsets.UTF_8)
                } else {
                    null
                }
            }
            Log.i("ChannelReaderUtil", "getChannelByV2 , channel = $channel")
            // Fallback: reads the channel from the APK's zip comment. Any exception during that
            // read is logged with println and leaves the channel null.
            if (channel == null) {
                val sourceDirV1: String? = try {
                    context.applicationInfo?.sourceDir
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
                val apkFileV1 = File(sourceDirV1)
                var commentChannel: String? = null
                try {
                    commentChannel = ApkChannelReader.readChannelFromComment(apkFileV1)
                } catch (e: Exception) {
                    println("APK : " + apkFileV1.absolutePath + " not have channel info from Zip Comment")
                }
                Log.i("ChannelReaderUtil", "getChannelByV1 , channel = $commentChannel")
                channel = commentChannel
            }
            // Caches the result, even when it is null, for the check above and for the read just
            // below.
            ApkChannelReader.cachedChannel = channel
        }
        val gdtChannel = ApkChannelReader.cachedChannel
        // The APK channel is applied last, so when it is non-empty it is the final value of
        // SDK_AD_CHANNEL.
        if (!gdtChannel.isNullOrEmpty()) {
            HttpConstant.SDK_PROMOTE_GDT = gdtChannel
            HttpConstant.SDK_AD_CHANNEL = gdtChannel
        }
        Log.d("GdtSDK", "channel: $gdtChannel")
    }

    // <editor-fold defaultstate="collapsed" desc="其他代码">
    /**
     * 创建角色监听
     *
     * @param role_id   角色ID
     * @param role_name 角色名称
     */
    @JvmStatic
    fun onCreateRole(role_id: String, role_name: String) {
        // The TIKTOK branch reports role_id, while the MONITOR, GAT and UMENG branches report
        // role_name. For TRACKING or any other platform, nothing is sent.
        if (mPermission != 1) {
            Log.e("SDKConfigure", "三方模块没有权限,请联系运营获取权限")
            return
        }
        when (HttpConstant.SDK_TRIPARTITE) {
            HttpConstant.TIKTOK_TRIPARTITE -> if (HttpConstant.TIKTOK_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_JL_KEY) || TextUtils.isEmpty(HttpConstant.SDK_JL_CHANNEL)) {
                Log.e("SDKConfigure", "巨量AppID或巨量Channel为空,请在配置文件添加")
            } else {
                try {
                    val data = JSONObject()
                    data.put("gamerole_id", role_id)
                    // If GameReporter's JSON handling fails, the error is passed to LogManager and
                    // no LAUNCH_MODEL mirror exists for this platform.
                    GameReporter.instance.report("create_gamerole", data, 1)
                } catch (e: JSONException) {
                    LogManager.getInstance().logError(Collections.singletonList("GameReportHelper"), "JSON handle failed", e)
                }
            }
            HttpConstant.MONITOR_TRIPARTITE -> {
                if (HttpConstant.MONITOR_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                    Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
                } else if (TextUtils.isEmpty(HttpConstant.SDK_KS_KEY) || TextUtils.isEmpty(HttpConstant.SDK_KS_NAME)) {
                    Log.e("SDKConfigure", "快手AppID或快手appName为空,请在配置文件添加")
                } else {
                    // Only the role name reaches TurboAgent. The StatisManager mirror records a
                    // fixed label, not the name.
                    TurboAgent.onGameCreateRole(role_name)

                    if (HttpConstant.LAUNCH_MODEL) {
                        val createRole = LinkedHashMap<String, Any>()
                        createRole["ks_onCreateRole"] = "快手onCreateRole"
                        StatisManager.setOnEvent("ksEvent_onCreateRole", createRole)
                    }
                }
            }
            HttpConstant.GAT_TRIPARTITE -> {
                if (HttpConstant.GAT_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                    Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
                } else if (TextUtils.isEmpty(HttpConstant.SDK_GDT_ID) || TextUtils.isEmpty(HttpConstant.SDK_GDT_KEY)) {
                    Log.e("SDKConfigure", "广点通userActionSetId或广点通appSecretKey为空,请在配置文件添加")
                } else {
                    ActionUtils.onCreateRole(role_name)

                    if (HttpConstant.LAUNCH_MODEL) {
                        val createRole = LinkedHashMap<String, Any>()
                        createRole["gdt_onCreateRole"] = "广点通onCreateRole"
                        StatisManager.setOnEvent("gdtEvent_onCreateRole", createRole)
                    }
                }
            }
            HttpConstant.UMENG_TRIPARTITE -> {
                if (HttpConstant.UMENG_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                    Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
                } else if (TextUtils.isEmpty(HttpConstant.SDK_UM_KEY) || TextUtils.isEmpty(
                                HttpConstant.SDK_UM_CHANNEL)) {
                    Log.e("SDKConfigure", "友盟AppKey或友盟channel为空,请在配置文件添加")
                } else {
                    val map = LinkedHashMap<String, String>()
                    map["role"] = role_name
                    // Sent as the "__create_role" event with the role name under the key "role".
                    MobclickAgent.onEvent(SDKContextHolder.getContext(), "__create_role", map)

                    if (HttpConstant.LAUNCH_MODEL) {
                        val createRole = LinkedHashMap<String, Any>()
                        createRole["um_onCreateRole"] = "友盟onCreateRole"
                        StatisManager.setOnEvent("umEvent_onCreateRole", createRole)
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * 初始化分发
     *
     * @param context 上下文
     * @param isDebug 是否为debug模式  true 开放  false 关闭
     */
    @JvmStatic
    fun init(context: Context, isDebug: Boolean) {
        // The SDK for the selected platform must be started here before its other calls report
        // anything. A denied permission is logged as a warning here, while the other event methods
        // log an error. The TIKTOK branch starts TiktokEventReporter without checking any key.
        // TRACKING is started only here; it has no start-up in preInit.
        if (mPermission != 1) {
            Log.w("SDKConfigure", "三方模块没有权限,请联系运营获取权限")
            return
        }
        when (HttpConstant.SDK_TRIPARTITE) {
            HttpConstant.TIKTOK_TRIPARTITE ->
                TiktokEventReporter.init(context, isDebug)
            HttpConstant.MONITOR_TRIPARTITE -> if (HttpConstant.MONITOR_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_KS_KEY) || TextUtils.isEmpty(HttpConstant.SDK_KS_NAME)) {
                Log.e("SDKConfigure", "快手AppID或快手appName为空,请在配置文件添加")
            } else {
                // Builds the TurboAgent config from the configured app id, name and channel, with
                // debug logging taken from isDebug. TurboAgent.init must come before onAppActive.
                val builder = TurboConfig.TurboConfigBuilder
                        .create(context)
                        .setAppId(HttpConstant.SDK_KS_KEY) // 这里换成您接入包后台生成的应用id
                        .setAppName(HttpConstant.SDK_KS_NAME) // 这里填写应用名
                        .setAppChannel(HttpConstant.SDK_KS_CHANNEL) // 这里填写发布渠道
                        .setEnableDebug(isDebug) // 是否打印SDK的log信息，正式环境需要设置为false
                // 初始化日志上报SDK
                TurboAgent.init(builder.build())
                // 建议在调用Init方法后立即调用App激活方法
                TurboAgent.onAppActive()

                if (HttpConstant.LAUNCH_MODEL) {
                    val init = LinkedHashMap<String, Any>()
                    init["ks_init"] = "快手init"
                    StatisManager.setOnEvent("ksEvent_Init", init)
                }
            }
            HttpConstant.GAT_TRIPARTITE -> if (HttpConstant.GAT_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_GDT_ID) || TextUtils.isEmpty(HttpConstant.SDK_GDT_KEY)) {
                Log.e("SDKConfigure", "广点通userActionSetId或广点通appSecretKey为空,请在配置文件添加")
            } else {
                // 获取为广点通分配的账号的 USER_ACTION_SET_ID
                GDTAction.setAnidEnable(false)
                // setAnidEnable(false) is called before GDTAction.init, so the setting is in place
                // when the SDK starts.
                GDTAction.init(context, HttpConstant.SDK_GDT_ID, HttpConstant.SDK_GDT_KEY)
                // 提交激活
                GDTAction.logAction("START_APP")
                // START_APP is logged both before and after GDTAction.start. onResume logs it
                // again on each resume.
                GDTAction.start()
                GDTAction.logAction("START_APP")

                if (HttpConstant.LAUNCH_MODEL) {
                    val init = LinkedHashMap<String, Any>()
                    init["gdt_start"] = "广点通start"
                    StatisManager.setOnEvent("gdtEvent_Start", init)
                }
            }
            HttpConstant.TRACKING_TRIPARTITE -> if (HttpConstant.TRACKING_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_RY_KEY) || TextUtils.isEmpty(HttpConstant.SDK_RY_CHANNEL)) {
                Log.e("SDKConfigure", "热云AppKey或热云Channel为空,请在配置文件添加")
            } else {
                val initParameters = InitParameters()
                initParameters.appKey = HttpConstant.SDK_RY_KEY
                initParameters.channelId = HttpConstant.SDK_RY_CHANNEL
                // Debug mode is set before initWithKeyAndChannelId, so it already applies while
                // the SDK starts. The application context is cast to Application for that call.
                Tracking.setDebugMode(isDebug)
                // 如果设备第一次安装app,初始化SDK接口会上报安装事件.
                Tracking.initWithKeyAndChannelId(SDKContextHolder.getApplicationContext() as Application?, initParameters)

                if (HttpConstant.LAUNCH_MODEL) {
                    val init = LinkedHashMap<String, Any>()
                    init["ry_init"] = "热云init"
                    StatisManager.setOnEvent("ryEvent_Init", init)
                }
            }
            HttpConstant.UMENG_TRIPARTITE -> if (HttpConstant.UMENG_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_UM_KEY) || TextUtils.isEmpty(
                                HttpConstant.SDK_UM_CHANNEL)) {
                Log.e("SDKConfigure", "友盟AppKey或友盟channel为空,请在配置文件添加")
            } else {
                // Passes a granted policy result (true) before UMConfigure.init. It is called on
                // every init that reaches this branch, with no further condition.
                UMConfigure.submitPolicyGrantResult(SDKContextHolder.getApplicationContext(), true)
                UMConfigure.setLogEnabled(isDebug)
                // Initialises Umeng for a phone device type, with null as the last argument.
                UMConfigure.init(context, HttpConstant.SDK_UM_KEY, HttpConstant.SDK_UM_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null)

                if (HttpConstant.LAUNCH_MODEL) {
                    val init = LinkedHashMap<String, Any>()
                    init["um_init"] = "友盟init"
                    StatisManager.setOnEvent("umEvent_init", init)
                }
            }
            else -> { //其他
            }
        }
    }

    /**
     * 登录监听
     *
     * @param method
     * @param userId
     */
    @JvmStatic
    fun onLogin(method: String, userId: String) {
        // Login reaches the TIKTOK, GAT, UMENG and TRACKING platforms; MONITOR has no login
        // branch. The TIKTOK branch checks TiktokEventReporter.isReady instead of the keys, so a
        // login before init is dropped without any log.
        if (mPermission != 1) {
            Log.e("SDKConfigure", "三方模块没有权限,请联系运营获取权限")
            return
        }
        when (HttpConstant.SDK_TRIPARTITE) {
            HttpConstant.TIKTOK_TRIPARTITE -> {
                if (TiktokEventReporter.isReady) {
                    // While init login is on and the user is not marked as registered, login is
                    // sent through trackInitLogin with 1. Otherwise it is sent as a plain login.
                    if (SDKConstant.IS_INIT_LOGIN && !HttpConstant.SDK_IS_REGISTER) {
                        TiktokEventReporter.trackInitLogin(method, 1)
                    } else {
                        TiktokEventReporter.trackLogin(method)
                    }
                }
            }
            HttpConstant.GAT_TRIPARTITE -> if (HttpConstant.GAT_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_GDT_ID) || TextUtils.isEmpty(HttpConstant.SDK_GDT_KEY)) {
                Log.e("SDKConfigure", "广点通userActionSetId或广点通appSecretKey为空,请在配置文件添加")
            } else {
                ActionUtils.onLogin(method, true)

                if (HttpConstant.LAUNCH_MODEL) {
                    val login = LinkedHashMap<String, Any>()
                    login["gdt_onLogin"] = "广点通onLogin"
                    StatisManager.setOnEvent("gdtEvent_onLogin", login)
                }
            }
            HttpConstant.UMENG_TRIPARTITE -> if (HttpConstant.UMENG_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_UM_KEY) || TextUtils.isEmpty(
                                HttpConstant.SDK_UM_CHANNEL)) {
                Log.e("SDKConfigure", "友盟AppKey或友盟channel为空,请在配置文件添加")
            } else {
                // Stores the user id so that later UMENG payment and order events can fill their
                // userid field. Only this branch and the UMENG branch of onRegister write it.
                UserSession.userId = userId

                val map = LinkedHashMap<String, String>()
                map["userid"] = userId
                MobclickAgent.onEvent(SDKContextHolder.getContext(), "__login", map)

                if (HttpConstant.LAUNCH_MODEL) {
                    val login = LinkedHashMap<String, Any>()
                    login["um_onLogin"] = "友盟onLogin"
                    StatisManager.setOnEvent("umEvent_onLogin", login)
                }
            }
            HttpConstant.TRACKING_TRIPARTITE -> if (HttpConstant.TRACKING_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_RY_KEY) || TextUtils.isEmpty(HttpConstant.SDK_RY_CHANNEL)) {
                Log.e("SDKConfigure", "热云AppKey或热云Channel为空,请在配置文件添加")
            } else {
                Tracking.setLoginSuccessBusiness(userId)

                if (HttpConstant.LAUNCH_MODEL) {
                    val login = LinkedHashMap<String, Any>()
                    login["ry_onLogin"] = "热云onLogin"
                    StatisManager.setOnEvent("ryEvent_onLogin", login)
                }
            }
        }
    }

    /**
     * 注册监听
     *
     * @param method
     * @param userId
     */
    @JvmStatic
    fun onRegister(method: String, userId: String) {
        // Mirrors onLogin, but the TIKTOK branch checks only IS_INIT_LOGIN: when it is set,
        // registration goes through trackInitLogin with 0 instead of trackRegister.
        if (mPermission != 1) {
            Log.e("SDKConfigure", "三方模块没有权限,请联系运营获取权限")
            return
        }
        when (HttpConstant.SDK_TRIPARTITE) {
            HttpConstant.TIKTOK_TRIPARTITE -> {
                if (TiktokEventReporter.isReady) {
                    if (SDKConstant.IS_INIT_LOGIN) {
                        TiktokEventReporter.trackInitLogin(method, 0)
                    } else {
                        TiktokEventReporter.trackRegister(method)
                    }
                }
            }
            HttpConstant.MONITOR_TRIPARTITE -> if (HttpConstant.MONITOR_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_KS_KEY) || TextUtils.isEmpty(HttpConstant.SDK_KS_NAME)) {
                Log.e("SDKConfigure", "快手AppID或快手appName为空,请在配置文件添加")
            } else {
                TurboAgent.onRegister()

                if (HttpConstant.LAUNCH_MODEL) {
                    val register = LinkedHashMap<String, Any>()
                    register["ks_onRegister"] = "快手onRegister"
                    StatisManager.setOnEvent("ksEvent_onRegister", register)
                }
            }
            HttpConstant.GAT_TRIPARTITE -> if (HttpConstant.GAT_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_GDT_ID) || TextUtils.isEmpty(HttpConstant.SDK_GDT_KEY)) {
                Log.e("SDKConfigure", "广点通userActionSetId或广点通appSecretKey为空,请在配置文件添加")
            } else {
                ActionUtils.onRegister(method, true)

                if (HttpConstant.LAUNCH_MODEL) {
                    val register = LinkedHashMap<String, Any>()
                    register["gdt_onRegister"] = "广点通onRegister"
                    StatisManager.setOnEvent("gdtEvent_onRegister", register)
                }
            }
            HttpConstant.UMENG_TRIPARTITE -> if (HttpConstant.UMENG_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_UM_KEY) || TextUtils.isEmpty(
                                HttpConstant.SDK_UM_CHANNEL)) {
                Log.e("SDKConfigure", "友盟AppKey或友盟channel为空,请在配置文件添加")
            } else {
                // Registration also sets UserSession.userId, so a payment right after sign-up
                // carries the new id on the UMENG platform.
                UserSession.userId = userId

                val map = LinkedHashMap<String, String>()
                map["userid"] = userId
                MobclickAgent.onEvent(SDKContextHolder.getContext(), "__register", map)

                if (HttpConstant.LAUNCH_MODEL) {
                    val register = LinkedHashMap<String, Any>()
                    register["um_onRegister"] = "友盟onRegister"
                    StatisManager.setOnEvent("umEvent_onRegister", register)
                }
            }
            HttpConstant.TRACKING_TRIPARTITE -> if (HttpConstant.TRACKING_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_RY_KEY) || TextUtils.isEmpty(HttpConstant.SDK_RY_CHANNEL)) {
                Log.e("SDKConfigure", "热云AppKey或热云Channel为空,请在配置文件添加")
            } else {
                Tracking.setRegisterWithAccountID(userId)

                if (HttpConstant.LAUNCH_MODEL) {
                    val register = LinkedHashMap<String, Any>()
                    register["ry_onRegister"] = "热云onRegister"
                    StatisManager.setOnEvent("ryEvent_onRegister", register)
                }
            }
        }
    }

    /**
     * 下单监听
     *
     * @param type
     * @param name
     * @param id
     * @param price
     */
    @JvmStatic
    fun onOrderSubmit(type: String, name: String, id: String, price: Int) {
        // Order submission reaches the MONITOR, GAT, UMENG and TRACKING platforms; TIKTOK has no
        // branch. The price is passed in a different form to each: 6 becomes 6.0 for TurboAgent,
        // "6" for Umeng and 6.0f for Tracking, and the GAT checkout call gets no price at all.
        if (mPermission != 1) {
            Log.e("SDKConfigure", "三方模块没有权限,请联系运营获取权限")
            return
        }
        when (HttpConstant.SDK_TRIPARTITE) {
            HttpConstant.MONITOR_TRIPARTITE -> if (HttpConstant.MONITOR_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_KS_KEY) || TextUtils.isEmpty(HttpConstant.SDK_KS_NAME)) {
                Log.e("SDKConfigure", "快手AppID或快手appName为空,请在配置文件添加")
            } else {
                TurboAgent.onOrderSubmit(price.toDouble())

                if (HttpConstant.LAUNCH_MODEL) {
                    val onOrderSubmit = LinkedHashMap<String, Any>()
                    onOrderSubmit["amount"] = price.toDouble()
                    onOrderSubmit["ks_onOrderSubmit"] = "快手下单成功"
                    StatisManager.setOnEvent("ksEvent_onOrderSubmit", onOrderSubmit)
                }
            }
            HttpConstant.GAT_TRIPARTITE -> if (HttpConstant.GAT_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_GDT_ID) || TextUtils.isEmpty(HttpConstant.SDK_GDT_KEY)) {
                Log.e("SDKConfigure", "广点通userActionSetId或广点通appSecretKey为空,请在配置文件添加")
            } else {
                // The checkout is reported with quantity 1, currency CNY and the fixed remaining
                // arguments shown. No price argument is passed.
                ActionUtils.onCheckout(type, name, id, 1, false, "", "CNY", true)

                if (HttpConstant.LAUNCH_MODEL) {
                    val onOrderSubmit = LinkedHashMap<String, Any>()
                    onOrderSubmit["product_type"] = type
                    onOrderSubmit["product_name"] = name
                    onOrderSubmit["product_id"] = id
                    onOrderSubmit["product_num"] = 1
                    onOrderSubmit["isSuccess"] = true
                    onOrderSubmit["gdt_onCheckout"] = "广点通下单成功"
                    StatisManager.setOnEvent("gdtEvent_onCheckout", onOrderSubmit)
                }
            }
            HttpConstant.UMENG_TRIPARTITE -> if (HttpConstant.UMENG_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_UM_KEY) || TextUtils.isEmpty(
                                HttpConstant.SDK_UM_CHANNEL)) {
                Log.e("SDKConfigure", "友盟AppKey或友盟channel为空,请在配置文件添加")
            } else {
                val map = LinkedHashMap<String, String>()
                map["userid"] = UserSession.userId
                // The id parameter is sent as orderid, so callers must pass the order number here,
                // not a product id, for this platform.
                map["orderid"] = id
                map["item"] = name
                map["amount"] = price.toString()
                MobclickAgent.onEvent(SDKContextHolder.getContext(), "__submit_payment", map)

                if (HttpConstant.LAUNCH_MODEL) {
                    val umOnOrderSubmit = LinkedHashMap<String, Any>()
                    umOnOrderSubmit["userid"] = UserSession.userId
                    umOnOrderSubmit["orderid"] = id
                    umOnOrderSubmit["amount"] = price.toString()
                    umOnOrderSubmit["um_onOrderSubmit"] = "友盟下单成功"
                    StatisManager.setOnEvent("umEvent_onOrderSubmit", umOnOrderSubmit)
                }
            }
            HttpConstant.TRACKING_TRIPARTITE -> if (HttpConstant.TRACKING_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_RY_KEY) || TextUtils.isEmpty(HttpConstant.SDK_RY_CHANNEL)) {
                Log.e("SDKConfigure", "热云AppKey或热云Channel为空,请在配置文件添加")
            } else {
                // Tracking gets the order id, currency CNY and the price as a float.
                Tracking.setOrder(id, "CNY", price.toFloat())

                if (HttpConstant.LAUNCH_MODEL) {
                    val onOrderSubmit = LinkedHashMap<String, Any>()
                    onOrderSubmit["amount"] = price.toFloat()
                    onOrderSubmit["ry_onOrderSubmit"] = "热云下单成功"
                    StatisManager.setOnEvent("ryEvent_onOrderSubmit", onOrderSubmit)
                }
            }
        }
    }

    /**
     * 更新等级监听
     *
     * @param level
     */
    @JvmStatic
    fun onUpdateLevel(level: Int) {
        // Level changes reach only the TIKTOK, MONITOR and GAT platforms. The TIKTOK branch has no
        // StatisManager mirror.
        if (mPermission != 1) {
            Log.e("SDKConfigure", "三方模块没有权限,请联系运营获取权限")
            return
        }
        when (HttpConstant.SDK_TRIPARTITE) {
            HttpConstant.TIKTOK_TRIPARTITE -> if (HttpConstant.TIKTOK_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_JL_KEY) || TextUtils.isEmpty(HttpConstant.SDK_JL_CHANNEL)) {
                Log.e("SDKConfigure", "巨量AppID或巨量Channel为空,请在配置文件添加")
            } else {
                try {
                    val data = JSONObject()
                    data.put("level", level)
                    // Sent to GameReporter as update_level with the numeric level, using the same
                    // third argument as the other GameReporter calls.
                    GameReporter.instance.report("update_level", data, 1)
                } catch (e: JSONException) {
                    LogManager.getInstance().logError(
                            Collections.singletonList("GameReportHelper"), "JSON handle failed",
                            e)
                }
            }
            HttpConstant.MONITOR_TRIPARTITE -> if (HttpConstant.MONITOR_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_KS_KEY) || TextUtils.isEmpty(HttpConstant.SDK_KS_NAME)) {
                Log.e("SDKConfigure", "快手AppID或快手appName为空,请在配置文件添加")
            } else {
                TurboAgent.onGameUpgradeRole(level)

                if (HttpConstant.LAUNCH_MODEL) {
                    val upgrade = LinkedHashMap<String, Any>()
                    upgrade["ks_onUpdateLevel"] = "快手onUpdateLevel"
                    StatisManager.setOnEvent("ksEvent_onUpdateLevel", upgrade)
                }
            }
            HttpConstant.GAT_TRIPARTITE -> if (HttpConstant.GAT_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_GDT_ID) || TextUtils.isEmpty(HttpConstant.SDK_GDT_KEY)) {
                Log.e("SDKConfigure", "广点通userActionSetId或广点通appSecretKey为空,请在配置文件添加")
            } else {
                ActionUtils.onUpdateLevel(level)

                if (HttpConstant.LAUNCH_MODEL) {
                    val upgrade = LinkedHashMap<String, Any>()
                    upgrade["gdt_onUpdateLevel"] = "广点通onUpdateLevel"
                    StatisManager.setOnEvent("gdtEvent_onUpdateLevel", upgrade)
                }
            }
        }
    }

    /**
     * 自定义事件监听
     *
     * @param event_name
     * @param paramsObj
     */
    @JvmStatic
    fun onCustomEvents(event_name: String, paramsObj: JSONObject) {
        // The TIKTOK branch forwards the event with no key check. MONITOR sends only the event
        // name, so paramsObj is dropped. TRACKING converts the JSON into a map through its string
        // form. GAT passes the JSONObject as it is. UMENG has no branch, so the event is lost
        // there.
        if (mPermission != 1) {
            Log.e("SDKConfigure", "三方模块没有权限,请联系运营获取权限")
            return
        }
        when (HttpConstant.SDK_TRIPARTITE) {
            HttpConstant.TIKTOK_TRIPARTITE -> TiktokEventReporter.report(event_name, paramsObj)
            HttpConstant.MONITOR_TRIPARTITE -> if (HttpConstant.MONITOR_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_KS_KEY) || TextUtils.isEmpty(HttpConstant.SDK_KS_NAME)) {
                Log.e("SDKConfigure", "快手AppID或快手appName为空,请在配置文件添加")
            } else {
                TurboAgent.reportKeyPathOptimization(event_name)

                if (HttpConstant.LAUNCH_MODEL) {
                    val onCustomEvents = LinkedHashMap<String, Any>()
                    onCustomEvents["ks_onCustomEvents"] = "快手自定义事件"
                    onCustomEvents["ks_actionName"] = event_name
                    StatisManager.setOnEvent("ksEvent_onCustomEvents", onCustomEvents)
                }
            }
            HttpConstant.TRACKING_TRIPARTITE -> if (HttpConstant.TRACKING_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_RY_KEY) || TextUtils.isEmpty(HttpConstant.SDK_RY_CHANNEL)) {
                Log.e("SDKConfigure", "热云AppKey或热云Channel为空,请在配置文件添加")
            } else {
                // JsonUtils.getMap receives the serialised JSON text, so nested values arrive in
                // whatever form that helper produces.
                Tracking.setEvent(event_name, JsonUtils.getMap(paramsObj.toString()))

                if (HttpConstant.LAUNCH_MODEL) {
                    val onCustomEvents = LinkedHashMap<String, Any>()
                    onCustomEvents["ry_onCustomEvents"] = "热云自定义事件"
                    onCustomEvents["ry_actionName"] = event_name
                    StatisManager.setOnEvent("ryEvent_onCustomEvents", onCustomEvents)
                }
            }
            HttpConstant.GAT_TRIPARTITE -> if (HttpConstant.GAT_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_GDT_ID) || TextUtils.isEmpty(HttpConstant.SDK_GDT_KEY)) {
                Log.e("SDKConfigure", "广点通userActionSetId或广点通appSecretKey为空,请在配置文件添加")
            } else {
                GDTAction.logAction(event_name, paramsObj)

                if (HttpConstant.LAUNCH_MODEL) {
                    val onCustomEvents = LinkedHashMap<String, Any>()
                    onCustomEvents["gdt_onCustomEvents"] = "广点通自定义事件"
                    onCustomEvents["gdt_actionType"] = event_name
                    // The mirror stores the parameters as one JSON string, because the
                    // StatisManager map takes flat values.
                    onCustomEvents["gdt_actionParam"] = paramsObj.toString()
                    StatisManager.setOnEvent("gdtEvent_onCustomEvents", onCustomEvents)
                }
            }
        }
    }

    /**
     * 退出监听
     */
    @JvmStatic
    fun onExit() {
        // Unlike most event methods, a denied permission returns here without a log. Only the
        // UMENG and TRACKING platforms do any exit work.
        if (mPermission != 1) {
            return
        }
        when (HttpConstant.SDK_TRIPARTITE) {
            HttpConstant.UMENG_TRIPARTITE -> if (HttpConstant.UMENG_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_UM_KEY) || TextUtils.isEmpty(
                                HttpConstant.SDK_UM_CHANNEL)) {
                Log.e("SDKConfigure", "友盟AppKey或友盟channel为空,请在配置文件添加")
            } else {
                // Uses the application context, not an Activity, so this works at any point during
                // shutdown.
                MobclickAgent.onKillProcess(SDKContextHolder.getApplicationContext())

                if (HttpConstant.LAUNCH_MODEL) {
                    val umonExit = LinkedHashMap<String, Any>()
                    umonExit["um_exitGame"] = "友盟退出"
                    StatisManager.setOnEvent("umEvent_exitGame", umonExit)
                }
            }
            HttpConstant.TRACKING_TRIPARTITE -> if (HttpConstant.TRACKING_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_RY_KEY) || TextUtils.isEmpty(HttpConstant.SDK_RY_CHANNEL)) {
                Log.e("SDKConfigure", "热云AppKey或热云Channel为空,请在配置文件添加")
            } else {
                Tracking.exitSdk()

                if (HttpConstant.LAUNCH_MODEL) {
                    val onExit = LinkedHashMap<String, Any>()
                    onExit["ry_exitGame"] = "热云退出"
                    StatisManager.setOnEvent("ryEvent_exitGame", onExit)
                }
            }
        }
    }

    /**
     * In the MONITOR branch the context is cast to Activity, so callers must pass an Activity
     * there; any other Context throws ClassCastException. The GAT branch logs START_APP on every
     * resume.
     */
    @JvmStatic
    fun onResume(context: Context) {
        if (mPermission != 1) {
            return
        }
        when (HttpConstant.SDK_TRIPARTITE) {
            HttpConstant.MONITOR_TRIPARTITE -> if (HttpConstant.MONITOR_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_KS_KEY) || TextUtils.isEmpty(HttpConstant.SDK_KS_NAME)) {
                Log.e("SDKConfigure", "快手AppID或快手appName为空,请在配置文件添加")
            } else {
                TurboAgent.onPageResume(context as Activity)

                if (HttpConstant.LAUNCH_MODEL) {
                    val resume = LinkedHashMap<String, Any>()
                    resume["ks_onResume"] = "快手onResume"
                    StatisManager.setOnEvent("ksEvent_onResume", resume)
                }
            }
            HttpConstant.GAT_TRIPARTITE -> if (HttpConstant.GAT_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_GDT_ID) || TextUtils.isEmpty(HttpConstant.SDK_GDT_KEY)) {
                Log.e("SDKConfigure", "广点通userActionSetId或广点通appSecretKey为空,请在配置文件添加")
            } else {
                GDTAction.logAction("START_APP")

                if (HttpConstant.LAUNCH_MODEL) {
                    val resume = LinkedHashMap<String, Any>()
                    resume["gdt_onResume"] = "广点通onResume"
                    StatisManager.setOnEvent("gdtEvent_onResume", resume)
                }
            }
        }
    }

    /**
     * Only the MONITOR platform handles pause, and the same Activity precondition as onResume
     * applies to the context.
     */
    @JvmStatic
    fun onPause(context: Context) {
        if (mPermission != 1) {
            return
        }
        when (HttpConstant.SDK_TRIPARTITE) {
            HttpConstant.MONITOR_TRIPARTITE -> if (HttpConstant.MONITOR_TRIPARTITE != HttpConstant.SDK_TRIPARTITE) {
                Log.e("SDKConfigure", "请检查配置文件tripartite_channel的值是否正确")
            } else if (TextUtils.isEmpty(HttpConstant.SDK_KS_KEY) || TextUtils.isEmpty(HttpConstant.SDK_KS_NAME)) {
                Log.e("SDKConfigure", "快手AppID或快手appName为空,请在配置文件添加")
            } else {
                TurboAgent.onPagePause(context as Activity)

                if (HttpConstant.LAUNCH_MODEL) {
                    val pause = LinkedHashMap<String, Any>()
                    pause["ks_onPause"] = "快手onPause"
                    StatisManager.setOnEvent("ksEvent_onPause", pause)
                }
            }
        }
    }

    /**
     * 完成 tripartite sdk 初始化
     */
    fun tripartiteSdkInit(permission: Int) {
        // Stores the permission before replaying stored orders, so any reporting that follows
        // within this process sees the new value.
        mPermission = permission
        // 系统时间格式转换为string格式
        val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val orders = PayOrderSql.query()
        if (orders.isNotEmpty()) {
            // 遍历订单
            for (info in orders) {
                // When TimeUtils.judgmentDate returns false for an order's stored time, that
                // order's row is deleted. The status request on the next step is still sent for
                // every order, deleted or not.
                val isMatch = TimeUtils.judgmentDate(info.time, currentTime)
                if (!isMatch) {
                    PayOrderSql.delete(info.order)
                }
                // Replayed orders always use the fixed payment channel "移动支付", not the channel of
                // the original payment. The order, product id and price are sent as strings.
                checkOrderStatus(info.order.toString(), info.prodId.toString(), "移动支付", info.price.toString())
            }
            // Logged only when at least one stored order exists. With an empty table the method
            // only sets the permission.
            Log.d("GMPAY", "Start to query the order")
        }
    }
    // </editor-fold>
}
