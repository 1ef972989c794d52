/*
 * Collects game and app analytics events and sends them to a statistics platform. Each public
 * entry point checks that its app id is authorized, with a blank id meaning MAIN_APP_ID, then
 * builds a property map and passes it to sendEventData. sendEventData wraps the map with the app
 * id, user id, box id and an event header, then posts it to the ALI or TENCENT platform chosen for
 * that app. putUserId, called by setLogin and setRegister, stores user ids per app, and most role
 * and pay events need one first. enterGame keeps the role bean that feeds later game_duration
 * reports, and two timers plus mHandler turn time spent into game_duration or app_duration events.
 * Failed uploads are cached in StatisticsSql and replayed in one batch by init, and a 401 response
 * starts an STS token refresh.
 */
package com.galravex.statistics.constant

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.urlhttp.json.JsonConverter
import com.galravex.lib.GMSDKUtil
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.bean.StatisticsParameter
import com.galravex.lib.constant.DeviceInfoConstant
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.db.statistics.StatisticsSql
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.oaid.OAIDConstants
import com.galravex.lib.util.EmulatorUtils
import com.galravex.lib.util.deviceutils.GMAppVersionUtils
import com.galravex.lib.util.log.GMLogUtils
import com.galravex.statistics.SDKConfigure
import com.galravex.statistics.bean.ExpandInfoBean
import com.galravex.statistics.bean.PayStatisBean
import com.galravex.statistics.bean.RoleStatisBean
import com.galravex.statistics.request.StatisticsEventRequest
import com.galravex.statistics.request.StsTokenRequest
import com.galravex.statistics.request.TxStatisticsEventRequest
import com.galravex.statistics.util.DurationTimer
import java.util.concurrent.atomic.AtomicInteger

object StatisConstant {

    /**
     * Holds the latest user id for each app, with blank app ids stored under MAIN_APP_ID. It is
     * created on the first putUserId and set to null by exitGame when there is no box id, so
     * getUserId then returns null and role and pay events are dropped until the next login or
     * register.
     */
    private var mUserIdMap: MutableMap<String, String>? = null

    /**
     * Epoch seconds at the latest onBackstage, which onReception compares against; it stays 0
     * until the app has gone to the background once.
     */
    private var mBackTime = 0L
    /**
     * Counts oaidError calls that found a blank OAID; only the call that reads 0 sends, so at most
     * one oaid_error goes out per process.
     */
    private val mOaidErrorAtomic = AtomicInteger()

    /**
     * Role of the current game session. enterGame sets it and exitGame clears it; setRoleTask, the
     * pay calls and setExpandInfo change it in place, and mHandler reads it for each game_duration
     * report. It is the caller's bean object, so those changes also show in that object.
     */
    private var mStatisBean: RoleStatisBean? = null

    /**
     * True between enterGame and exitGame; while it is true, the pause, resume and stop calls act
     * on the game timer instead of the box timer.
     */
    private var mIsEnterGame = false

    /**
     * Set from outside this object; when it is true, onReception leaves the timers paused instead
     * of resuming them.
     */
    var mIsUserPauseDuration = false

    /**
     * Only setLogin and setRegister assign it, each time to true, when the box reports duration.
     * No code here sets it back to false, and onResumeTimer restarts the box timer outside a game
     * only once it is true.
     */
    private var mIsLoginOrRegister = false

    //登录/游戏的初始计时APPID
    var mCurEnterGameAppId = SDKConstant.MAIN_APP_ID

    // 游戏计时器
    private val mGameTimer by lazy { DurationTimer() }

    // 盒子计时器
    private val mBoxTimer by lazy { DurationTimer(1) }

    // 计时时长上报 Handler
    internal val mHandler = object : Handler(Looper.getMainLooper()) {
        // Runs on the main thread. A message with what 1 carries the timer kind in arg1 (0 for
        // game time, any other value for box time) and the counted seconds in arg2; other what
        // values are ignored.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // 游戏内计时
                    val timerKind = msg.arg1
                    val seconds = msg.arg2
                    // Game time sends duration plus each non-empty role field of mStatisBean; if
                    // no game session is open, the event carries duration only.
                    if (timerKind == 0) {
                        val properties = mutableMapOf<String, Any>()
                        properties["duration"] = seconds
                        mStatisBean?.let {
                            if (it.server_id.isNullOrEmpty().not()) {
                                properties["servid"] = it.server_id!!
                            }
                            if (it.server_name.isNullOrEmpty().not()) {
                                properties["server_name"] = it.server_name!!
                            }
                            if (it.main_servid.isNullOrEmpty().not()) {
                                properties["main_servid"] = it.main_servid!!
                            }
                            if (it.main_server_name.isNullOrEmpty().not()) {
                                properties["main_server_name"] = it.main_server_name!!
                            }
                            if (it.role_level.isNullOrEmpty().not()) {
                                properties["role_level"] = it.role_level!!
                            }
                            if (it.role_name.isNullOrEmpty().not()) {
                                properties["role_name"] = it.role_name!!
                            }
                            if (it.role_id.isNullOrEmpty().not()) {
                                properties["role_id"] = it.role_id!!
                            }
                            if (it.job_id.isNullOrEmpty().not()) {
                                properties["job_id"] = it.job_id!!
                            }
                            if (it.job_name.isNullOrEmpty().not()) {
                                properties["job_name"] = it.job_name!!
                            }
                            if (it.role_att.isNullOrEmpty().not()) {
                                properties["role_att"] = it.role_att!!
                            }
                            // Extra entries with an empty key or a null value are dropped. The
                            // rest are merged last, so a key such as role_level or duration in
                            // expandInfo replaces the value set above; for example, expandInfo
                            // {vip=3} adds vip=3 to the event.
                            if (!it.expandInfo.isNullOrEmpty()) {
                                val expandInfo = it.expandInfo
                                if (expandInfo.isNullOrEmpty().not()) {
                                    val expandInfos = mutableMapOf<String, Any>()
                                    for ((key, value) in expandInfo!!) {
                                        if (key.isNotEmpty() && value != null) {
                                            expandInfos[key] = value
                                        }
                                    }
                                    properties.putAll(expandInfos)
                                }
                            }
                        }
                        // Sent under mCurEnterGameAppId, so the time counts toward the app passed
                        // to the latest enterGame, or MAIN_APP_ID if no game set one.
                        sendEventData("game_duration", "track", mCurEnterGameAppId, properties)
                    } else {
                        // 盒子内计时
                        val properties = mutableMapOf<String, Any>()
                        // Box time reports only the duration, with no role data.
                        properties["duration"] = seconds
                        sendEventData("app_duration", "track", mCurEnterGameAppId, properties)
                    }
                }
            }
        }
    }

    /**
     * sdk初始化
     */
    fun init(appId: String) {
        // 发送数据库存储的数据
        sendEventsData(appId)
        // Cached events are replayed first; sendEventsData returns at once when StatisticsSql has
        // no rows for appId.
        oaidError()
    }

    /**
     * oaid错误上报
     */
    fun oaidError() {
        // Needs the main app authorized, the OAID callback already received and non-blank error
        // text in OAID_ERROR.
        if (isAuthSuc() && SDKConfigure.MOAIDHasCallback && SDKConstant.OAID_ERROR.isNotBlank()) {
            // The counter is read only when OAID is blank, because && stops at the first false
            // test. The first such call gets 0 and reports; later calls get 1, 2 and so on and
            // skip.
            if (OAIDConstants.OAID.isNullOrBlank() && mOaidErrorAtomic.getAndIncrement() == 0) {
                // 每次启动只上报一次
                val properties = mutableMapOf<String, Any>()
                properties["key"] = SDKConstant.OAID_ERROR
                // A null app id makes sendEventData leave out appid and pick the platform of
                // MAIN_APP_ID.
                sendEventData("oaid_error", "track", null, properties)
            }
        }
    }

    /**
     * 玩家登录
     * @param userId 玩家用户唯一ID
     */
    fun setLogin(
        userId: String,
        appId: String? = null,
        map: Map<String, Any>? = null
    ) {
        // The user id is saved before the auth check, so later role and pay events can find it
        // even when this login is not reported.
        putUserId(appId, userId)
        if (isAuthSuc(appId)) {
            // With IS_INIT_LOGIN set, a login is reported only when the caller passes non-empty
            // extra properties; without that flag every authorized login is reported.
            if (!SDKConstant.IS_INIT_LOGIN || !map.isNullOrEmpty()) {
                // Box timing starts only for a box app that reports duration; mIsLoginOrRegister
                // then lets onResumeTimer restart the box timer later.
                if (SDKConstant.accessAppInfo?.is996Box() == true && SDKConstant.accessAppInfo?.isReportDuration() == true) {
                    mIsLoginOrRegister = true
                    mBoxTimer.startTimer()
                }
                sendEventData("user_login", "track", appId, map)
            }
        }
    }

    /**
     * 玩家注册上报
     * @param userId 玩家用户唯一ID
     */
    fun setRegister(
        userId: String,
        appId: String? = null,
        map: Map<String, Any>? = null
    ) {
        // Same flow as setLogin, but it sends user_register; the id saved here replaces any
        // earlier id for the same app.
        putUserId(appId, userId)
        if (isAuthSuc(appId)) {
            if (!SDKConstant.IS_INIT_LOGIN || !map.isNullOrEmpty()) {
                if (SDKConstant.accessAppInfo?.is996Box() == true && SDKConstant.accessAppInfo?.isReportDuration() == true) {
                    mIsLoginOrRegister = true
                    mBoxTimer.startTimer()
                }
                sendEventData("user_register", "track", appId, map)
            }
        }
    }

    /**
     * 进入游戏
     */
    fun enterGame(
        bean: RoleStatisBean,
        appId: String? = null,
        eventMap: Map<String, Any>? = null
    ) {
        // Role events need a user id from setLogin or setRegister under the same app id key;
        // without one the call is logged and dropped.
        val userId = getUserId(appId)
        if (userId.isNullOrEmpty()) {
            Log.e("SDKConfigure", "enterGame,userId为空")
            return
        }
        if (isAuthSuc(appId)) {
            mStatisBean = bean
            mIsEnterGame = true
            // A blank appId is stored as MAIN_APP_ID, so duration events always have an app to
            // report under.
            mCurEnterGameAppId = if (appId.isNullOrBlank()) SDKConstant.MAIN_APP_ID else appId
            // Game time starts and, for a box app, box time pauses, so the two timers do not count
            // the same period.
            mGameTimer.startTimer()
            if (SDKConstant.accessAppInfo?.is996Box() == true) {
                mBoxTimer.pauseTimer()
            }
            // Caller entries go in first, and bean fields with the same key, such as role_id, then
            // replace them. Non-null empty strings are sent here, while the handler skips empty
            // fields.
            val map = mutableMapOf<String, Any>()
            if (eventMap != null) {
                map.putAll(eventMap)
            }
            // 公共参数
            if (bean.server_id != null) {
                map["servid"] = bean.server_id!!
            }
            if (bean.server_name != null) {
                map["server_name"] = bean.server_name!!
            }
            if (bean.main_servid != null) {
                map["main_servid"] = bean.main_servid!!
            }
            if (bean.main_server_name != null) {
                map["main_server_name"] = bean.main_server_name!!
            }
            // 角色参数
            if (bean.role_id != null) {
                map["role_id"] = bean.role_id!!
            }
            if (bean.role_name != null) {
                map["role_name"] = bean.role_name!!
            }
            if (bean.role_level != null) {
                map["role_level"] = bean.role_level!!
            }
            if (bean.job_id != null) {
                map["job_id"] = bean.job_id!!
            }
            if (bean.job_name != null) {
                map["job_name"] = bean.job_name!!
            }
            sendEventData("game_login", "track", appId, map)
        }
    }

    /**
     * 创建角色
     */
    fun setCreateRole(
        bean: RoleStatisBean,
        appId: String? = null,
        roleMap: Map<String, Any>? = null
    ) {
        // Same user id precondition as enterGame; unlike enterGame, this changes neither
        // mStatisBean nor any timer.
        val userId = getUserId(appId)
        if (userId.isNullOrEmpty()) {
            Log.e("SDKConfigure", "setCreateRole,userId为空")
            return
        }
        if (isAuthSuc(appId)) {
            val map = mutableMapOf<String, Any>()
            if (roleMap != null) {
                map.putAll(roleMap)
            }
            // 公共参数
            if (bean.server_id != null) {
                map["servid"] = bean.server_id!!
            }
            if (bean.server_name != null) {
                map["server_name"] = bean.server_name!!
            }
            if (bean.main_servid != null) {
                map["main_servid"] = bean.main_servid!!
            }
            if (bean.main_server_name != null) {
                map["main_server_name"] = bean.main_server_name!!
            }
            // 角色参数
            if (bean.role_id != null) {
                map["role_id"] = bean.role_id!!
            }
            if (bean.role_name != null) {
                map["role_name"] = bean.role_name!!
            }
            if (bean.role_level != null) {
                map["role_level"] = bean.role_level!!
            }
            if (bean.job_id != null) {
                map["job_id"] = bean.job_id!!
            }
            if (bean.job_name != null) {
                map["job_name"] = bean.job_name!!
            }
            // 三方平台和渠道
            if (HttpConstant.SDK_TRIPARTITE.isNotEmpty()) {
                // Same ad fields as setDeviceLogin, each added only when non-empty.
                map["ad_platform"] = HttpConstant.SDK_TRIPARTITE
            }
            if (HttpConstant.SDK_AD_CHANNEL.isNotEmpty()) {
                map["ad_channel"] = HttpConstant.SDK_AD_CHANNEL
            }
            sendEventData("create_role", "track", appId, map)
        }
    }

    /**
     * 角色任务
     */
    fun setRoleTask(
        bean: RoleStatisBean,
        appId: String? = null,
        roleMap: Map<String, Any>? = null
    ) {
        val userId = getUserId(appId)
        if (userId.isNullOrEmpty()) {
            Log.e("SDKConfigure", "setRoleTask,userId为空")
            return
        }
        if (isAuthSuc(appId)) {
            // 时刻更新最新的role_level
            if (bean.role_level.isNullOrBlank().not()) {
                // Only the level is copied into the session bean, and only while a game session is
                // open; the rest of this bean is used for this event only.
                mStatisBean?.role_level = bean.role_level
            }
            val map = mutableMapOf<String, Any>()
            if (roleMap != null) {
                map.putAll(roleMap)
            }
            // 公共参数
            if (bean.server_id != null) {
                map["servid"] = bean.server_id!!
            }
            if (bean.server_name != null) {
                map["server_name"] = bean.server_name!!
            }
            if (bean.main_servid != null) {
                map["main_servid"] = bean.main_servid!!
            }
            if (bean.main_server_name != null) {
                map["main_server_name"] = bean.main_server_name!!
            }
            // 角色参数
            if (bean.role_id != null) {
                map["role_id"] = bean.role_id!!
            }
            if (bean.role_name != null) {
                map["role_name"] = bean.role_name!!
            }
            if (bean.role_level != null) {
                map["role_level"] = bean.role_level!!
            }
            // 角色任务
            if (bean.task_id != null) {
                // Unlike create_role, no job fields are sent here; task_id and task_name are added
                // after the role fields.
                map["task_id"] = bean.task_id!!
            }
            if (bean.task_name != null) {
                map["task_name"] = bean.task_name!!
            }
            sendEventData("role_task", "track", appId, map)
        }
    }

    /**
     * 预支付
     */
    fun setPrePay(
        bean: PayStatisBean,
        appId: String? = null,
        payMap: Map<String, Any>? = null
    ) {
        val userId = getUserId(appId)
        if (userId.isNullOrEmpty()) {
            Log.e("SDKConfigure", "setPrePay,userId为空")
            return
        }
        if (isAuthSuc(appId)) {
            // IS_INIT_PAY works like IS_INIT_LOGIN in setLogin: when it is set, only calls with a
            // non-empty payMap are reported.
            if (!SDKConstant.IS_INIT_PAY || !payMap.isNullOrEmpty()) {
                // 时刻更新最新的role_level
                if (bean.role_level.isNullOrBlank().not()) {
                    mStatisBean?.role_level = bean.role_level
                }
                val map = mutableMapOf<String, Any>()
                if (payMap != null) {
                    map.putAll(payMap)
                }
                // 公共参数
                if (bean.server_id != null) {
                    map["servid"] = bean.server_id!!
                }
                if (bean.server_name != null) {
                    map["server_name"] = bean.server_name!!
                }
                if (bean.main_servid != null) {
                    map["main_servid"] = bean.main_servid!!
                }
                if (bean.main_server_name != null) {
                    map["main_server_name"] = bean.main_server_name!!
                }
                // 角色参数
                if (bean.role_id != null) {
                    map["role_id"] = bean.role_id!!
                }
                if (bean.role_name != null) {
                    map["role_name"] = bean.role_name!!
                }
                if (bean.role_level != null) {
                    map["role_level"] = bean.role_level!!
                }
                // 订单参数
                if (bean.order_id != null) {
                    map["order_id"] = bean.order_id!!
                }
                if (bean.amount != null) {
                    // The amount is sent as an Int.
                    map["amount"] = bean.amount!!
                }
                if (bean.channel != null) {
                    map["channel"] = bean.channel!!
                }
                if (bean.prodid != null) {
                    map["prodid"] = bean.prodid!!
                }
                if (bean.job_id != null) {
                    map["job_id"] = bean.job_id!!
                }
                if (bean.job_name != null) {
                    map["job_name"] = bean.job_name!!
                }
                if (bean.prod_name != null) {
                    map["prod_name"] = bean.prod_name!!
                }
                // Sent as prepay; setPayFinish builds the same map and sends it as charge.
                sendEventData("prepay", "track", appId, map)
            }
        }
    }

    /**
     * 支付
     */
    fun setPayFinish(
        bean: PayStatisBean,
        appId: String? = null,
        payMap: Map<String, Any>? = null
    ) {
        // Same checks, level update and map as setPrePay; only the event name differs.
        val userId = getUserId(appId)
        if (userId.isNullOrEmpty()) {
            Log.e("SDKConfigure", "setPayFinish,userId为空")
            return
        }
        if (isAuthSuc(appId)) {
            if (!SDKConstant.IS_INIT_PAY || !payMap.isNullOrEmpty()) {
                // 时刻更新最新的role_level
                if (bean.role_level.isNullOrBlank().not()) {
                    mStatisBean?.role_level = bean.role_level
                }
                val map = mutableMapOf<String, Any>()
                if (payMap != null) {
                    map.putAll(payMap)
                }
                // 公共参数
                if (bean.server_id != null) {
                    map["servid"] = bean.server_id!!
                }
                if (bean.server_name != null) {
                    map["server_name"] = bean.server_name!!
                }
                if (bean.main_servid != null) {
                    map["main_servid"] = bean.main_servid!!
                }
                if (bean.main_server_name != null) {
                    map["main_server_name"] = bean.main_server_name!!
                }
                // 角色参数
                if (bean.role_id != null) {
                    map["role_id"] = bean.role_id!!
                }
                if (bean.role_name != null) {
                    map["role_name"] = bean.role_name!!
                }
                if (bean.role_level != null) {
                    map["role_level"] = bean.role_level!!
                }
                // 订单参数
                if (bean.order_id != null) {
                    map["order_id"] = bean.order_id!!
                }
                if (bean.amount != null) {
                    map["amount"] = bean.amount!!
                }
                if (bean.channel != null) {
                    map["channel"] = bean.channel!!
                }
                if (bean.prodid != null) {
                    map["prodid"] = bean.prodid!!
                }
                if (bean.job_id != null) {
                    map["job_id"] = bean.job_id!!
                }
                if (bean.job_name != null) {
                    map["job_name"] = bean.job_name!!
                }
                if (bean.prod_name != null) {
                    map["prod_name"] = bean.prod_name!!
                }
                sendEventData("charge", "track", appId, map)
            }
        }
    }

    /**
     * 上报玩家扩展信息
     */
    fun setExpandInfo(bean: ExpandInfoBean) {
        // 游戏内才会设置角色扩展信息
        if (isAuthSuc() && mStatisBean != null) {
            // Changes only the stored session bean and sends nothing; the new values show up in
            // the next game_duration report. A call before enterGame or after exitGame is ignored.
            if (bean.roleLevel.isNullOrEmpty().not()) {
                mStatisBean?.role_level = bean.roleLevel
            }
            if (bean.roleAtt.isNullOrEmpty().not()) {
                mStatisBean?.role_att = bean.roleAtt
            }
            // Replaces the whole expandInfo map instead of merging into it; a null or empty map
            // keeps the old one.
            if (!bean.expandInfo.isNullOrEmpty()) {
                val expandInfo = bean.expandInfo
                if (expandInfo.isNullOrEmpty().not()) {
                    mStatisBean?.expandInfo = bean.expandInfo
                }
            }
        }
    }

    /**
     * 访问页面上报
     */
    fun setAccessPage(map: Map<String, Any>, appId: String? = null) {
        // There is no user id check, so page views are sent even before login, just without the
        // user block.
        if (isAuthSuc(appId)) {
            sendEventData("pv", "track", appId, map)
        }
    }

    /**
     * 自定义埋点
     */
    fun setOnEvent(eventName: String, appId: String? = null, map: Map<String, Any>? = null) {
        // Like pv, a custom event needs no user id; eventName is passed through unchanged as the
        // event name.
        if (isAuthSuc(appId)) {
            sendEventData(eventName, "track", appId, map)
        }
    }

    /**
     * 退出游戏/退出APP
     */
    fun exitGame() {
        // The timer is stopped before mIsEnterGame is cleared, because onStopTimer uses that flag
        // to choose between the game and the box timer.
        onStopTimer()
        mIsEnterGame = false
        // With a box id set, the user ids survive this exit; the box id is then emptied, so the
        // next exitGame clears them.
        if (SDKConstant.accessAppInfo?.boxId.isNullOrEmpty()) {
            mUserIdMap?.clear()
            mUserIdMap = null
        }
        // mCurEnterGameAppId is not reset here, so later duration events keep the last game's app
        // id.
        mStatisBean = null
        SDKConstant.accessAppInfo?.boxId = ""
    }

    /**
     * 应用退出
     */
    private fun onStopTimer() {
        // While a game is open, only the game timer is stopped here; enterGame already paused the
        // box timer.
        if (isAuthSuc()) {
            if (mIsEnterGame) {
                mGameTimer.stopTimer()
            } else if (SDKConstant.accessAppInfo?.is996Box() == true) {
                mBoxTimer.stopTimer()
            }
        }
    }

    /**
     * 应用暂停
     */
    fun onPauseTimer() {
        if (isAuthSuc()) {
            if (mIsEnterGame) {
                // Same choice as onStopTimer: the game timer while a game is open, otherwise the
                // box timer for a box app.
                mGameTimer.pauseTimer()
            } else if (SDKConstant.accessAppInfo?.is996Box() == true) {
                mBoxTimer.pauseTimer()
            }
        }
    }

    /**
     * 应用恢复
     */
    fun onResumeTimer() {
        if (isAuthSuc()) {
            if (mIsEnterGame) {
                // A game timer that is already running keeps running: startTimer does nothing
                // then.
                mGameTimer.startTimer()
            } else {
                // Outside a game, the box timer restarts only after a box login or register.
                if (mIsLoginOrRegister) {
                    mBoxTimer.startTimer()
                }
            }
        }
    }

    /**
     * 应用回到前台
     */
    fun onReception() {
        // 996游戏盒子不处理这个方法
        if (SDKConstant.accessAppInfo?.is996Box() == true) {
            return
        }
        // When mIsUserPauseDuration is set, the timers stay paused when the app comes back.
        if (mIsUserPauseDuration.not()) {
            onResumeTimer()
        }
        // 后台超过30s后视为重新启动一次
        if (System.currentTimeMillis() / 1000 - mBackTime > 30) {
            // 996游戏盒子不处理这个方法
            if (SDKConstant.accessAppInfo?.is996Box() == true) {
                return
            }
            // Time is measured in seconds. Going to the background at 1000 and coming back at 1031
            // gives 31 > 30, so device_login is sent again; coming back at 1030 does not. If
            // onBackstage never ran, mBackTime is 0 and the check passes.
            setDeviceLogin()
        }
    }

    /**
     * 应用切入后台
     */
    fun onBackstage() {
        // Box apps are skipped here as in onReception, so for them these two calls neither pause
        // nor resume.
        if (isAuthSuc()) {
            // 996游戏盒子不处理这个方法
            if (SDKConstant.accessAppInfo?.is996Box() == true) {
                return
            }
            onPauseTimer()
            // Recorded after pausing, in seconds to match the check in onReception.
            mBackTime = System.currentTimeMillis() / 1000
        }
    }

    /**
     * 应用启动 - 授权成功并且各平台初始化回调
     */
    fun setDeviceStartAuth(appId: String) {
        // Device login waits for both the IP and the OAID callbacks. The three setDeviceStart
        // methods cover every order in which auth, IP and OAID finish, and the last of them, once
        // all conditions hold, sends it.
        if (SDKConfigure.MIPHasCallback && SDKConfigure.MOAIDHasCallback) {
            val initParameter = GMSDKUtil.getInitParameter(appId)
            if (initParameter != null && initParameter.isReportDeviceLogin.not()) {
                Log.i("SDKConfigure", "setDeviceStartAuth,$appId")
                // The flag is set before sending, so later callbacks skip this app and
                // device_login goes out once per init parameter.
                GMSDKUtil.getInitParameter(appId)?.isReportDeviceLogin = true
                setDeviceLogin(appId)
            }
        }
    }

    /**
     * 应用启动 - OAID回调
     */
    fun setDeviceStartOAID() {
        // Waits for the IP callback too, and for a registered app (the map is non-empty).
        if (SDKConfigure.MIPHasCallback && GMSDKUtil.initParameterMap.isNullOrEmpty().not()) {
            // Each authorized app that has not reported yet gets its own device_login.
            for (parameter in GMSDKUtil.initParameterMap!!.values) {
                if (parameter.isAuthSuc() && parameter.isReportDeviceLogin.not()) {
                    Log.i("SDKConfigure", "setDeviceStartOAID," + parameter.appId)
                    parameter.isReportDeviceLogin = true
                    setDeviceLogin(parameter.appId)
                }
            }
        }
    }

    /**
     * 应用启动 - IP回调
     */
    fun setDeviceStartIP() {
        // Same guard as setDeviceStartOAID, but with the OAID flag.
        if (SDKConfigure.MOAIDHasCallback && GMSDKUtil.initParameterMap.isNullOrEmpty().not()) {
            // Each authorized app that has not reported yet gets its own device_login.
            for (parameter in GMSDKUtil.initParameterMap!!.values) {
                if (parameter.isAuthSuc() && parameter.isReportDeviceLogin.not()) {
                    Log.i("SDKConfigure", "setDeviceStartIP," + parameter.appId)
                    parameter.isReportDeviceLogin = true
                    setDeviceLogin(parameter.appId)
                }
            }
        }
    }

    /**
     * 上报设备信息
     */
    fun setDeviceLogin(appId: String? = null) {
        // onReception also calls this after more than 30 seconds in the background, with no
        // isReportDeviceLogin check.
        if (isAuthSuc(appId)) {
            val properties = mutableMapOf<String, Any>()
            // is_vm is 1 when EmulatorUtils reports an emulator, otherwise 0.
            properties["is_vm"] = if (EmulatorUtils.isEmulator()) 1 else 0
            properties["ipv6"] = DeviceInfoConstant.IPV6
            // 三方平台和渠道
            if (HttpConstant.SDK_TRIPARTITE.isNotEmpty()) {
                properties["ad_platform"] = HttpConstant.SDK_TRIPARTITE
            }
            if (HttpConstant.SDK_AD_CHANNEL.isNotEmpty()) {
                properties["ad_channel"] = HttpConstant.SDK_AD_CHANNEL
            }
            // package_name and pre_ascribe are added only when SDK_TRIPARTITE and
            // SDK_TRIPARTITE_MODEL both equal the two constants compared here.
            if (HttpConstant.TIKTOK_TRIPARTITE == HttpConstant.SDK_TRIPARTITE && HttpConstant.TIKTOK_MODEL_UNION == HttpConstant.SDK_TRIPARTITE_MODEL) {
                properties["package_name"] = HttpConstant.SDK_PACK_NAME
                properties["pre_ascribe"] = HttpConstant.SDK_TRIPARTITE
            }
            sendEventData("device_login", "track", appId, properties)
        }
    }

    /**
     * 获取设备信息
     */
    fun printDeviceInfo(): MutableMap<String, Any> {
        // Only reads device info; no event is sent.
        return DeviceInfoConstant.getDeviceInfo()
    }

    /**
     * 公共的
     */
    private fun sendEventData(
        eventName: String,
        eventType: String,
        appId: String?,
        properties: Map<String, Any>? = null
    ) {
        // Envelope layout: appid when not blank, user.id when a user id is stored, boxid when set,
        // the event name, type and time in epoch seconds, and the caller's properties under
        // properities. For example, setLogin("u1") with no appId, when reported with no map,
        // yields {user={id=u1}, event={name=user_login, type=track, time=…}}.
        val map = mutableMapOf<String, Any>()
        if (appId.isNullOrBlank().not()) {
            map["appid"] = appId!!
        }
        // getUserId maps a null or blank appId to MAIN_APP_ID, so main-app events carry the user
        // even without an appid field.
        val userId = getUserId(appId)
        if (userId.isNullOrEmpty().not()) {
            val userMap = mutableMapOf<String, Any>()
            userMap["id"] = userId!!
            map["user"] = userMap
        }
        val boxId = SDKConstant.accessAppInfo?.boxId
        if (boxId.isNullOrEmpty().not()) {
            map["boxid"] = boxId!!
        }
        val eventMap = mutableMapOf<String, Any>()
        eventMap["name"] = eventName
        eventMap["type"] = eventType
        eventMap["time"] = System.currentTimeMillis() / 1000
        map["event"] = eventMap
        if (properties != null) {
            map["properities"] = properties
        }
        // The platform is looked up for appId, or for MAIN_APP_ID when appId is null; for any
        // other result the event is neither sent nor cached.
        when (GMSDKUtil.getReportPlatform(appId ?: SDKConstant.MAIN_APP_ID)) {
            StatisticsParameter.Platform.ALI -> {
                // 阿里云统计
                sendAliYunData(map, properties, appId)
            }
            StatisticsParameter.Platform.TENCENT -> {
                // 腾讯云统计
                sendTxCloudData(map, properties, appId)
            }
        }
    }

    /**
     * 阿里云平台
     */
    private fun sendAliYunData(
        params: MutableMap<String, Any>,
        properties: Map<String, Any>?,
        appId: String?
    ) {
        // Both callbacks clear params: success clears it right away, and failure caches it first,
        // so the map is empty once the request ends.
        StatisticsEventRequest(appId)
            .setCallBack(object : AbsBaseRequest.CallBack<ResponseBean<Any?>>() {

                override fun onRequestSuccess(data: ResponseBean<Any?>?) {
                    GMLogUtils.d("onRequestSuccess: ")
                    params.clear()
                }

                override fun onRequestDefeat(data: ResponseBean<Any?>?) {
                    GMLogUtils.e("onRequestDefeat: code：${data?.code}，msg：${data?.msg}")
                    if (data?.code == 401) {
                        refreshStsToken(appId)
                    }
                    // The 401 branch only starts a token refresh. The event itself is cached for
                    // replay through saveFailedEvent, not resent.
                    saveFailedEvent(params, properties)
                    params.clear()
                }
            })
            .sendAliYunPostRequest(params)
    }

    /**
     * 腾讯云平台
     */
    private fun sendTxCloudData(
        params: MutableMap<String, Any>,
        properties: Map<String, Any>?,
        appId: String?
    ) {
        // Same flow as sendAliYunData, using TxStatisticsEventRequest and sendTxCloudPostRequest;
        // only the success log differs.
        TxStatisticsEventRequest(appId)
            .setCallBack(object : AbsBaseRequest.CallBack<ResponseBean<Any?>>() {

                override fun onRequestSuccess(data: ResponseBean<Any?>?) {
                    params.clear()
                }

                override fun onRequestDefeat(data: ResponseBean<Any?>?) {
                    GMLogUtils.e("onRequestDefeat: code：${data?.code}，msg：${data?.msg}")
                    if (data?.code == 401) {
                        refreshStsToken(appId)
                    }
                    saveFailedEvent(params, properties)
                    params.clear()
                }
            })
            .sendTxCloudPostRequest(params)
    }

    /**
     * 上传失败的数据存储
     */
    internal fun saveFailedEvent(
        params: MutableMap<String, Any>, properties: Map<String, Any>?
    ) {
        // 需要的参数
        params["device"] = DeviceInfoConstant.getDeviceInfo()
        // Device, network, SDK and app version fields are added to the envelope, so a replayed
        // event carries them.
        params["net_type"] = DeviceInfoConstant.NETWORK_TYPE
        params["sdk_ver"] = "1.4.3.2"
        params["app_ver"] = GMAppVersionUtils.getVersionName(SDKContextHolder.getContext())
        // An event without appid is stored under MAIN_APP_ID, and that id is also written into the
        // stored JSON.
        var appId = params["appid"] as? String
        if (appId.isNullOrBlank()) {
            appId = SDKConstant.MAIN_APP_ID
            params["appid"] = appId
        }
        val initParameter = GMSDKUtil.getInitParameter(appId)
        // Adds the channel from this app's init parameter, when one is set.
        if (initParameter != null && !initParameter.channel.isNullOrBlank()) {
            params["channel"] = initParameter.channel!!
        }
        // game_duration app_duration 不存入数据库中
        if (params.toString().indexOf("game_duration") == -1 && params.toString()
                .indexOf("app_duration") == -1
        ) {
            // The string form of the whole map is searched, so game_duration and app_duration
            // events are never cached and are lost when their upload fails.
            StatisticsSql.insert(
                JsonConverter.objectToJson(params),
                appId
            )
            // 如果带有自定义应用ID，则再按该应用ID存储一份
            if (properties != null && properties.containsKey("customize_app_id") && properties.containsKey(
                    "customize_app_key"
                )
            ) {
                // A second copy is stored with appid replaced by customize_app_id, so the init for
                // that id replays it as well.
                params["appid"] = properties["customize_app_id"]!!
                val customizeAppId = params["appid"] as? String
                StatisticsSql.insert(
                    JsonConverter.objectToJson(params),
                    customizeAppId
                )
            }
        }
        // Cleared after storing; the calling callbacks clear it again afterwards.
        params.clear()
    }


    /**
     * 发送数据库存储的数据
     */
    private fun sendEventsData(appId: String) {
        // Only the rows stored for this app id are read.
        val statisticsBeanList = StatisticsSql.query(appId)
        if (statisticsBeanList.isNullOrEmpty()) {
            return
        }
        val events = mutableListOf<String>()
        for (statisticsBean in statisticsBeanList) {
            // Each row's info is sent as a string, and the whole set goes in one request.
            events.add(statisticsBean.info.toString())
        }
        when (GMSDKUtil.getReportPlatform(appId)) {
            StatisticsParameter.Platform.ALI -> {
                // 阿里云统计
                sendAliYunEventData(events, appId)
            }
            StatisticsParameter.Platform.TENCENT -> {
                // 腾讯云统计
                sendTxCloudEventData(events, appId)
            }
        }
    }

    /**
     * 发送阿里云平台数据
     */
    private fun sendAliYunEventData(events: MutableList<String>, appId: String) {
        StatisticsEventRequest(appId)
            .setCallBack(object : AbsBaseRequest.CallBack<ResponseBean<Any?>>() {

                override fun onRequestSuccess(data: ResponseBean<Any?>?) {
                    GMLogUtils.e("sendAliYunEventsData----onRequestSuccess: ")
                    // The rows of this batch are removed only after a successful upload; rows
                    // cached meanwhile stay. On failure the rows stay and are resent on the next
                    // init, so the same events can be uploaded more than once.
                    StatisticsSql.delete(appId, events)
                }

                override fun onRequestDefeat(data: ResponseBean<Any?>?) {
                    GMLogUtils.e("sendAliYunEventsData-----onRequestDefeat: ")
                    if (data?.code == 401) {
                        refreshStsToken(appId)
                    }
                }
            })
            .sendAliYunPostRequest(events)
    }

    /**
     * 发送腾讯云平台数据
     */
    private fun sendTxCloudEventData(events: MutableList<String>, appId: String) {
        TxStatisticsEventRequest(appId)
            .setCallBack(object : AbsBaseRequest.CallBack<ResponseBean<Any?>>() {

                override fun onRequestSuccess(data: ResponseBean<Any?>?) {
                    GMLogUtils.e("sendTxCloudEventsData----onRequestSuccess: ")
                    StatisticsSql.delete(appId, events)
                }

                override fun onRequestDefeat(data: ResponseBean<Any?>?) {
                    GMLogUtils.e("sendTxCloudEventsData-----onRequestDefeat: ")
                    if (data?.code == 401) {
                        refreshStsToken(appId)
                    }
                }
            })
            .sendTxCloudPostRequest(events)
    }

    /**
     * 刷新TOKEN
     */
    internal fun refreshStsToken(appId: String?) {
        // Posts an empty JSON body, and both callbacks only log, so no event is resent after the
        // refresh.
        StsTokenRequest(appId)
            .setCallBack(object : AbsBaseRequest.CallBack<ResponseBean<Any?>>() {

                override fun onRequestSuccess(data: ResponseBean<Any?>?) {
                    GMLogUtils.e("sendStsToken----onRequestSuccess: ")
                }

                override fun onRequestDefeat(data: ResponseBean<Any?>?) {
                    GMLogUtils.e("sendStsToken-----onRequestDefeat: ")
                }
            })
            .sendPostJsonRequest(mutableMapOf<String, Any>())
    }

    /**
     * 授权是否成功
     */
    private fun isAuthSuc(appId: String? = null): Boolean {
        // A null or blank appId means MAIN_APP_ID, and an app with no init parameter counts as not
        // authorized.
        val initParameter =
            GMSDKUtil.getInitParameter(
                if (appId.isNullOrBlank()) SDKConstant.MAIN_APP_ID else appId
            )
        return initParameter != null && initParameter.isAuthSuc()
    }

    /**
     * 保存UserId
     */
    fun putUserId(appId: String?, userId: String) {
        // Blank ids such as "" or " " share the MAIN_APP_ID slot.
        val key = appId.let {
            if (it.isNullOrBlank()) SDKConstant.MAIN_APP_ID else it
        }
        // 登录/注册存储
        if (mUserIdMap == null) {
            mUserIdMap = mutableMapOf()
        }
        mUserIdMap!![key] = userId
    }

    /**
     * 获取UserId
     */
    private fun getUserId(appId: String? = null): String? {
        // Null before the first putUserId and after exitGame sets the map to null.
        if (mUserIdMap == null) {
            return null
        }
        val key = appId.let {
            if (it.isNullOrBlank()) SDKConstant.MAIN_APP_ID else it
        }
        // Null when no id has been stored under this key.
        return mUserIdMap!![key]
    }
}
