/*
 * Acts as the entry point a host game uses to set up and drive a cloud phone session.
 * initInApplication runs from Application.onCreate, init reads the bundled asset config and sends
 * a login request, and checkStartCloudApp later starts the streamed device with the float menu,
 * loading view and dialog settings built here. State lives in the object's own fields and in
 * SdkSession, which holds the activity, channel data, login result and exit guide settings that
 * many methods read. The initSuccess flag blocks repeat init calls and the show*Window methods,
 * and finishCloudSDK clears it while tearing down. Statistics events pass through eventDataReport,
 * and the SharedPreferences file xqhy_cp_SDK keeps online minutes and per-user daily popup
 * counters.
 */
package com.galravex.cloudphone

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.Size
import android.view.Gravity

import com.sq.sdk.cloudgame.BusinessInfo
import com.sq.sdk.cloudgame.CloudSdk
import com.sq.sdk.cloudgame.CloudSdkSuper
import com.sq.sdk.cloudgame.CloudType
import com.sq.sdk.cloudgame.DialogUIConfig
import com.sq.sdk.cloudgame.FloatUIConfig
import com.sq.sdk.cloudgame.ICloudSdkApi
import com.sq.sdk.cloudgame.LoadingUIConfig
import com.sq.sdk.cloudgame.SdkConfig
import com.sq.sdk.cloudgame.StartConfig
import com.galravex.cloudphone.base.network.AbsBaseRequest
import com.galravex.cloudphone.bean.SDKLoginResultBean
import com.galravex.cloudphone.callback.CloudExitGuideCallback
import com.galravex.cloudphone.callback.CloudPhoneInitCallback
import com.galravex.cloudphone.callback.SendDataToSDKCallback
import com.galravex.cloudphone.view.CloudPhoneFloatPopup
import com.galravex.cloudphone.view.CustomizeLoadingView
import com.galravex.cloudphone.view.PortraitFullPop
import com.galravex.lib.util.GMToastUtils
import com.galravex.statistics.SDKConfigure
import com.galravex.statistics.StatisManager

import java.io.InputStream
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

import com.galravex.lib.util.deviceutils.GMSizeUtils as DimensionUtil

import com.bumptech.glide.Glide

import app.cloudphone.request.GameDataCollectRequest
import app.cloudphone.request.GameExitGuideConfigRequest
import app.cloudphone.request.LoginRequest
import app.cloudphone.request.OnlineTimeCheckPeriodRequest
import app.cloudphone.request.OnlineTimeCheckRequest
import app.cloudphone.request.OutGameLoginRequest

import app.cloudphone.support.AppNameCache
import app.cloudphone.support.ClickThrottle
import app.cloudphone.support.DateUtil
import app.cloudphone.support.Logger
import app.cloudphone.support.SdkSession

/**
 * 云手机SDK对外管理入口
 */
object SDKCloudPhoneManager {

    /**
     * Measured in minutes. startOnlineTimeTimer multiplies it by 60000, so the default 5 gives
     * 300000 ms between ticks.
     */
    internal var ONLINE_TIME_PERIOD = 5 //游戏在线时长上报间隔时间
    private var pollingInterval: Double = 0.1
    /**
     * Default outcome text. initSDKReport takes a parameter with the same name, which shadows this
     * field inside that method.
     */
    internal var initResult = "失败"
    internal var initMsg: String = ""

    /**
     * isProductionEnvironment compares BuildConfig.BUILD_TYPE against this value. Any other build
     * type, debug included, counts as production.
     */
    private const val PRE_BUILD_TYPE = "pre"

    var sdkIconShowReportDesc = ""

    /**
     * At most one full-screen popup is tracked here. showPortraitFullPop dismisses and replaces
     * it, and finishCloudSDK dismisses it and sets it to null.
     */
    var currentPortraitFullPop: PortraitFullPop? = null

    var userCenterPopType = 2

    /**
     * Bound to the main looper, so the exit-guide timeout runnable posted by checkShowExitGuide
     * runs on the UI thread.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * When true, init returns at once. When false, checkSDKInit blocks the tips and window
     * methods, and finishCloudSDK does nothing. finishCloudSDK resets it to false, which lets init
     * run again.
     */
    internal var initSuccess = false //sdk初始化是否成功
    internal var sdkInitCount = 0 //云SDKCloudPhone初始化尝试次数
    /**
     * Holds the timer that startPollingCheckTimer creates. A new call cancels the earlier timer
     * before it makes a fresh one.
     */
    internal var pollingTimer: Timer? = null //轮询Timer
    internal var showIconNeedMinute = 0
    /**
     * Must be non-null when stopOnlineTimeTimer runs, because that method dereferences it with !!.
     */
    internal var onlineTimeTimer: Timer? = null //在线时长Timer
    /**
     * Loaded from the KEY_SDK_ONLINE_TIME preference in checkSDKOnlineTime before each check
     * request, and sent as onlineMinute.
     */
    internal var onlineTime: Int = 0 //游戏运行时长
    internal var needLoginReport = false
    /**
     * startCloudApp saves this and currentUserPhoneId, and the restart and console-button reports
     * read them. They stay empty strings until a start attempt.
     */
    private var currentDeviceName: String = ""
    private var currentUserPhoneId: String = ""
    /**
     * Set to the current time when a reboot_progress message with status -1 arrives.
     * deviceRestartReport subtracts it to get the restart duration.
     */
    private var deviceRestartTime: Long = 0
    /**
     * Set only after CloudSdk.start returns without throwing. cloudPhoneBackReport uses it to
     * compute seconds spent in the cloud phone.
     */
    private var deviceStartTime: Long = 0
    /**
     * Holds the callback passed to the latest checkShowExitGuide call. exitGame and
     * showUserGuideWindow both use it.
     */
    private var cloudExitGuideCallback: CloudExitGuideCallback? = null
    /**
     * While false, the map overload of eventDataReport stores events in unReportMap instead of
     * sending them.
     */
    internal var sdkConfigureInited = false
    internal var cloudPhoneInitCallback: CloudPhoneInitCallback? = null
    /**
     * Keyed by event name. A second unsent event with the same name overwrites the first, and
     * HashMap keeps no order between events.
     */
    val unReportMap: HashMap<String, Map<String, Any?>> = HashMap<String, Map<String, Any?>>()//上报补报map


    /**
     * Reads the stored minute count and sends it as a GET parameter. checkOnlineTimes chooses
     * OnlineTimeCheckRequest when true and OnlineTimeCheckPeriodRequest when false. The result
     * goes to OnlineTimeCallback, which gets the same flag. loginResultBean must be non-null: the
     * !! throws before any request is sent.
     */
    internal fun checkSDKOnlineTime(
        gameActivity: Activity,
        loginResultBean: SDKLoginResultBean?,
        checkOnlineTimes: Boolean = true
    ) {
        val sp = gameActivity.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE)
        // A missing key reads as 0, so a first run reports onlineMinute=0.
        onlineTime = sp.getInt("KEY_SDK_ONLINE_TIME", 0)
        val params: MutableMap<String, Any?> = LinkedHashMap()
        params["onlineMinute"] = onlineTime
        val request: AbsBaseRequest =
            if (checkOnlineTimes) OnlineTimeCheckRequest() else OnlineTimeCheckPeriodRequest()

        request.setCallBack(
            OnlineTimeCallback(
                gameActivity,
                loginResultBean!!,
                checkOnlineTimes
            )
        )
        request.sendGetRequest(params)
    }

    /**
     * Cancels the running online timer, then runs one more check, passing timesComplete as
     * checkOnlineTimes. With the default true, the check uses OnlineTimeCheckRequest. Calling this
     * with no timer started throws at the !!.
     */
    internal fun stopOnlineTimeTimer(
        gameActivity: Activity,
        loginResultBean: SDKLoginResultBean?,
        timesComplete: Boolean = true
    ) {
        onlineTimeTimer!!.cancel()
        onlineTimeTimer = null
        Logger.d("SDKCloudPhone", "startOnlineTimeTimer cancel")
        checkSDKOnlineTime(gameActivity, loginResultBean, timesComplete)
    }

    /**
     * Cancels any earlier timer so only one timer is held in onlineTimeTimer. The new task waits
     * one full period before its first run and then repeats at that period on the Timer's own
     * background thread. With ONLINE_TIME_PERIOD 5, the first tick comes after 300000 ms.
     */
    internal fun startOnlineTimeTimer(gameActivity: Activity, loginResultBean: SDKLoginResultBean?) {
        onlineTimeTimer?.let {
            it.cancel()
            onlineTimeTimer = null
        }
        onlineTimeTimer = Timer()
        // The Long literal makes the product a Long, so large minute values are not held in Int
        // arithmetic.
        val period = ONLINE_TIME_PERIOD * 60000L
        onlineTimeTimer!!.schedule(OnlineTimeTask(gameActivity, loginResultBean!!), period, period)
    }

    /**
     * Builds the dialog settings passed into StartConfig. It sets a custom dialog layout, a title,
     * the cancel button colour, and Chinese and English text pairs for the exit button and the
     * idle-hosting notice.
     */
    private fun getDialogDefaultConfig(): DialogUIConfig {
        val dialogUIConfig = DialogUIConfig()
        //自定义弹窗
        dialogUIConfig.customizeDialogXmlId = R.layout.cp_dialog_default_sdk
        dialogUIConfig.titleAlert = "温馨提示"
        //自定义主题颜色
        dialogUIConfig.cancelColor = "#E9C491"
        //自定义文案
        val alertTextDefine = DialogUIConfig.AlertTextDefine()
        alertTextDefine.btn_exit = arrayOf("确定", "OK")
        alertTextDefine.idle_foreground_tips = arrayOf(
            "您的云手机长时间未操作，为节省您的流量消耗，已自动托管到云端",
            "Your cloud phone has not been operated for a long time. To save your data consumption, it has been automatically hosted in the cloud"
        )
        dialogUIConfig.alertTextDefine = alertTextDefine
        return dialogUIConfig
    }

    /**
     * When SdkSession.activity is null, no icon fields are set, and only the common settings below
     * apply. When the login result has a float icon URL, Glide loads it asynchronously into
     * FloatIconTarget, which holds this config. The method can return before the icon arrives, and
     * the local menu icon serves as placeholder and error image. With no URL, the local icon is
     * set at once for the button and for all three RTT images.
     */
    private fun getFloatUIConfig(): FloatUIConfig {
        val floatUIConfig = FloatUIConfig()
        //自定义悬浮球资源
        val activity = SdkSession.activity
        if (activity != null) {
            val fireFoxFloatIcon = SdkSession.loginResult?.fireFoxFloatIcon
            if (!TextUtils.isEmpty(fireFoxFloatIcon)) {
                val requestBuilder =
                    Glide.with(activity.applicationContext).`as`(Drawable::class.java)
                        .placeholder(R.mipmap.cp_sdk_menu_ic).error(R.mipmap.cp_sdk_menu_ic)
                        .load(fireFoxFloatIcon)
                // into() returns immediately. The drawable reaches floatUIConfig later, through
                // FloatIconTarget.
                requestBuilder.into(FloatIconTarget(floatUIConfig))
            } else {
                floatUIConfig.floatIconResId = R.mipmap.cp_sdk_menu_ic
                floatUIConfig.floatBtnNetRTTImgResId = intArrayOf(
                    R.mipmap.cp_sdk_menu_ic, R.mipmap.cp_sdk_menu_ic, R.mipmap.cp_sdk_menu_ic
                )
            }
        }
        floatUIConfig.isAutoOpenFloatWindow = true
        floatUIConfig.enableBlurBackground = false
        floatUIConfig.floatMenuGravity = Gravity.CENTER
        floatUIConfig.floatIconLocation = intArrayOf(10, 60)
        //自定义悬浮UI布局
        floatUIConfig.floatMenuLayoutResId = R.layout.cp_menu_live
        floatUIConfig.menuNetRTTColors =
            arrayOf("#6BFF22", "#FFEC0E", "#FF2222")  //悬浮UI面板信号延迟颜色文字
        //注册悬浮UI事件回调
        floatUIConfig.floatUIEventListener = FloatUIEventListener()
        floatUIConfig.customizeViewIds = intArrayOf(
            R.id.restartLayout, R.id.backGameLayout,
            R.id.cpCopyIc
        )
        // The 60dp square goes through DimensionUtil.dp before it is wrapped in a Size.
        floatUIConfig.floatBtnSize = Size(DimensionUtil.dp(60f), DimensionUtil.dp(60f))
        return floatUIConfig
    }


    /**
     * Creates a fresh CustomizeLoadingView, bound to the given context, on every call. Views are
     * not reused across starts.
     */
    private fun getLoadingUIConfig(context: Context): LoadingUIConfig {
        val loadingUIConfig = LoadingUIConfig()
        loadingUIConfig.startLoadingView = CustomizeLoadingView(context)
        return loadingUIConfig
    }


    /**
     * Copies the four login fields into BusinessInfo, then builds the SdkConfig. It enables H.265,
     * turns SDK logging and permission checks off, uses a SurfaceView renderer and the app cloud
     * type, and picks the channel code by environment. Initialisation completes asynchronously
     * through CloudSdkInitListener, which gets the same login bean and activity. Exceptions thrown
     * during setup are sent to the stored callback as error 401, using the exception message or
     * cloudSDKInitError.
     */
    internal fun initCloudSDK(gameActivity: Activity, loginResultBean: SDKLoginResultBean) {
        try {
            val businessInfo = BusinessInfo()
            businessInfo.serverToken = loginResultBean.serverToken
            businessInfo.proId = loginResultBean.proId
            businessInfo.memId = loginResultBean.memId
            businessInfo.appLicenseId = loginResultBean.appLicenseId
            businessInfo.domainName = "https://hhc.huohucloud.com/"
            val sdkConfig =
                SdkConfig.Builder(SdkConfig.CloudEnv.SQC)
                    .setBusinessInfo(businessInfo)
                    .setSupportH265(true)
                    .setEnableLog(false)
                    .setPermissionCheck(false)
                    .setRenderView(SdkConfig.RenderView.SURFACEVIEW)
                    .setCloudType(CloudType.CLOUD_TYPE_APP)
                    .setBusinessChannelCode(businessChannelCode)
                    .setSdkInitListener(CloudSdkInitListener(loginResultBean, gameActivity))
                    .create()
            CloudSdk.getInstance()
                .init(
                    gameActivity, sdkConfig
                )
        } catch (e: Exception) {
            e.printStackTrace()
            cloudPhoneInitCallback?.initError(
                401,
                e.localizedMessage ?: "cloudSDKInitError"
            )
        }


    }

    /**
     * Lazy, so isProductionEnvironment is evaluated on first use and the chosen code is reused for
     * the life of the process. The same holds for the statistics app id and key below.
     */
    private val businessChannelCode by lazy {
        if (isProductionEnvironment()) AppConstant.BUSINESS_CHANNEL_CODE_REL else AppConstant.BUSINESS_CHANNEL_CODE_TEST
    }

    private val statisticsAppId by lazy {
        if (isProductionEnvironment()) AppConstant.appId_RELEASE else AppConstant.appId
    }

    private val statisticsAppKey by lazy {
        if (isProductionEnvironment()) AppConstant.appKey_RELEASE else AppConstant.appKey
    }

    /**
     * Passed as the channel argument to SDKConfigure.init.
     */
    private var statisticsChannel: String? = "996云机SDK-Android"

    /**
     * With BUILD_TYPE "pre", this returns false and the test ids and channel code are used. With
     * "release", it returns true.
     */
    fun isProductionEnvironment(): Boolean = BuildConfig.BUILD_TYPE != PRE_BUILD_TYPE

    /**
     * 初始化统计
     */
    internal fun initSDKConfigure(gameActivity: Activity) {
        // Starts the statistics SDK with the environment-selected id and key. Completion is
        // handled by SdkConfigureCallback, which gets the activity.
        SDKConfigure.init(
            gameActivity,
            statisticsAppId,
            statisticsAppKey,
            statisticsChannel,
            false,
            SdkConfigureCallback(
                gameActivity
            )
        )
    }

    /**
     * Reads xqhy_cloudPhone_sdk.json from assets into SdkSession. It returns true only when
     * gameId, appId and appKey are all non-empty. hideFloatPop is stored but not checked. A
     * missing file or bad JSON returns false. The session fields are assigned before the check, so
     * partial values remain after a false result. The finally block closes the stream on every
     * path.
     */
    private fun initConfig(context: Context): Boolean {
        var inputStream: InputStream? = null
        try {
            inputStream = context.assets.open("xqhy_cloudPhone_sdk.json")
            // The buffer is sized from available() and filled by a single read call.
            val length = inputStream.available()
            val buffer = ByteArray(length)
            inputStream.read(buffer);
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
            val resultStr = String(buffer, Charset.defaultCharset())
            val resultJson = JSONObject(resultStr)
            SdkSession.gameId = resultJson.optString("gameId")
            SdkSession.appId = resultJson.optString("appId")
            SdkSession.appKey = resultJson.optString("appKey")
            SdkSession.hideFloatPop = resultJson.optString("hideFloatPop")
            return !TextUtils.isEmpty(SdkSession.gameId) && !TextUtils.isEmpty(SdkSession.appId) && !TextUtils.isEmpty(
                SdkSession.appKey
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            inputStream?.close()
        }
    }

    /**
     * Runs the region id lookup on a new thread instead of the caller's thread, and stores the
     * value as a string in SdkSession.deviceRegionId.
     */
    internal fun initDeviceRegionIdCache() {
        try {
            Thread {
                val currentDeviceRegionId = CloudSdk.getInstance().currentDeviceRegionId
                Logger.d("SDKCloudPhone", "currentDeviceRegionId=init=$currentDeviceRegionId")
                SdkSession.deviceRegionId = currentDeviceRegionId.toString()
            }.start()
        } catch (e: Exception) {
        }
    }

    /**
     * Switches the module's Logger on or off globally. This does not affect the cloud SDK's own
     * log flag, which initCloudSDK sets to false.
     */
    fun setEnableLog(enable: Boolean) {
        Logger.enabled = enable
    }

    fun initInApplication(context: Application) {
        // Initialize CloudSdkSuper in Application.onCreate()
        CloudSdkSuper.onAppCreate(context, false)

        Logger.d(
            "SDKCloudPhone",
            "Flavor->${BuildConfig.FLAVOR}-buileType=${BuildConfig.BUILD_TYPE}-isDebug-${BuildConfig.DEBUG}"
        )
        // Only the external flavor pre-initialises statistics here. SDKConfigure.init runs later,
        // from initSDKConfigure.
        if (BuildConfig.FLAVOR == "external") {
            SDKConfigure.preInit(context)
            Logger.d(
                "SDKCloudPhone",
                "External flavor: SDKConfigure.preInit called"
            )
        }
    }

    /**
     * 初始化
     */
    fun init(
        gameActivity: Activity,
        channelUid: String,
        channelJwt: String?,
        channelId: String,
        channelType: Int,
        initCallback: CloudPhoneInitCallback?
    ) {

        // Once initialised, repeat calls return here, and the new callback is not stored.
        // Statistics start before the config check, so they run even when the config is invalid.
        // The callback is stored before that check, so the 400 error reaches it.
        if (initSuccess) {
            Logger.d("SDKCloudPhone", "SDKCloudPhoneManager initSuccess true")
            return
        }
        initSDKConfigure(gameActivity)
        cloudPhoneInitCallback = initCallback
        //初始化文件信息
        if (!initConfig(gameActivity)) {
            // A missing or incomplete config shows a toast, reports error 400 and stops before any
            // session data is stored or a login is sent.
            GMToastUtils.showLength(
                "请检查SDK配置文件是否存在，参数是否配置"
            )
            cloudPhoneInitCallback?.initError(
                400,
                "请检查配置文件是否存在，参数是否配置！"
            )
            return
        }
        // These are stored before the login request, so LoginCallback, initGameConfig and the
        // reports can read them.
        SdkSession.channelJwt = channelJwt
        SdkSession.channelUid = channelUid
        SdkSession.channelId = channelId
        SdkSession.activity = gameActivity
        //初始化登录回调
        val initResultCallback = LoginCallback(gameActivity, channelType, initCallback)
        // channelType 2 sends a JSON POST to OutGameLoginRequest, with the channel user id and
        // package name and no jwt. Any other value sends the jwt through
        // LoginRequest.sendPostRequest. Both paths use the same LoginCallback, which is given
        // channelType.
        if (channelType == 2) {
            val params: MutableMap<String, Any?> = LinkedHashMap()
            // Safe to assert here because initConfig has just confirmed that gameId is non-empty.
            params["gameId"] = SdkSession.gameId!!
            params["channelId"] = channelId
            params["channelType"] = channelType
            params["channelUserId"] = channelUid
            params["packageName"] = gameActivity.packageName

            val request = OutGameLoginRequest()
            request.setCallBack(initResultCallback)
            request.sendPostJsonRequest(params)
        } else {
            //请求登录
            val params: MutableMap<String, Any?> = LinkedHashMap()
            // A null jwt is sent as an empty string, not omitted.
            params["channelJwt"] = channelJwt ?: ""
            params["gameId"] = SdkSession.gameId!!
            params["channelId"] = channelId
            params["channelType"] = channelType
            val request = LoginRequest()
            request.setCallBack(initResultCallback)
            request.sendPostRequest(params)
        }


    }

    /**
     * Sends the caller's raw JSON string as the single gameData field of a JSON POST. The result
     * goes to SendDataCallback, which wraps the caller's callback and may receive null.
     */
    fun sendDataToSDK(jsonStr: String, callback: SendDataToSDKCallback?) {
        val request = GameDataCollectRequest()
        request.setCallBack(SendDataCallback(callback))
        val params: MutableMap<String, Any?> = LinkedHashMap()
        params["gameData"] = jsonStr
        request.sendPostJsonRequest(params)
    }

    /**
     * Sends c_enter_game_page with user, channel, app, game and exit-page fields. Nothing is sent
     * without a login result. With a login result, SdkSession.activity must be non-null because of
     * the !!.
     */
    fun showExitGuidePopExport() {
        val loginResultBean = SdkSession.loginResult
        if (loginResultBean != null) {
            val map = HashMap<String, Any>()
            map["user_id"] = getUnknownStr(loginResultBean.uid)
            map["user_name"] = getUnknownStr(loginResultBean.username)
            map["login_type"] = getUnknownStr(SdkSession.channelId)
            map["cloud_appid"] = getUnknownStr(SdkSession.appId)
            map["role_game_id"] = getUnknownStr(SdkSession.gameId)
            val activity = SdkSession.activity!!
            // The app label is looked up once and cached in AppNameCache. If the lookup throws or
            // returns an empty label, the finally block stores 未知, so later reports skip the
            // lookup too.
            map["role_game_name"] = if (TextUtils.isEmpty(AppNameCache.appName)) {
                try {
                    val packageManager = activity.packageManager
                    val applicationInfo = packageManager.getApplicationInfo(activity.packageName, 0)
                    AppNameCache.appName = packageManager.getApplicationLabel(applicationInfo).toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (TextUtils.isEmpty(AppNameCache.appName)) {
                        AppNameCache.appName = "未知"
                    }
                }
                AppNameCache.appName!!
            } else {
                AppNameCache.appName!!
            }
            map["source_platform"] = "cloudPhoneSDK"
            map["sdk_client_version"] = "3.0.5"
            val exitGuideBean =  SdkSession.exitGuideBean
            // A missing exit guide bean, page name or URL is reported as unknown.
            map["page_name"] = getUnknownStr(exitGuideBean?.pageName)
            map["page_url"] = getUnknownStr(SdkSession.exitGuideBean?.pageUrl)
            eventDataReport("c_enter_game_page", map)
        }
    }

    /**
     * Sends the event at once when sdkConfigureInited is true. Otherwise it parks the map in
     * unReportMap under the event name, replacing any earlier unsent map with that name.
     */
    fun eventDataReport(event_name: String, map: Map<String, Any?>) {
        if(sdkConfigureInited){
            StatisManager.setOnEvent(event_name, statisticsAppId, map)
        }else{
            unReportMap[event_name] = map
        }

    }

    /**
     * Copies the top-level keys of jsonStr into a flat map. Nested objects and arrays stay as JSON
     * values. Unlike the map overload, this does not check sdkConfigureInited. The JSONObject
     * constructor is outside the try, so malformed input throws to the caller.
     */
    fun eventDataReport(eventName: String, jsonStr: String) {
        val json = JSONObject(jsonStr)
        val params: MutableMap<String, Any?> = HashMap()
        try {
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                params[key] = json[key] ?: ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        StatisManager.setOnEvent(eventName, statisticsAppId, params)
    }

    /**
     * Sets the statistics user to the login uid, or to 未知 when the uid is null or empty. Without a
     * login result, nothing is set.
     */
    internal fun setDataReportUserId() {
        val loginResultBean = SdkSession.loginResult
        if (loginResultBean != null) {
            StatisManager.setUserId(
                getUnknownStr(loginResultBean.uid), statisticsAppId
            )
        }
    }

    /**
     * Returns silently when there is no login result. It sets the statistics user id before
     * sending c_user_coverage with the given result text and failure reason. A null or empty msg
     * is sent as 未知.
     */
    internal fun initSDKReport(initResult: String, msg: String?) {
        val loginResultBean = SdkSession.loginResult ?: return
        setDataReportUserId()
        val map = HashMap<String, Any?>()
        map["user_id"] = getUnknownStr(loginResultBean.uid)
        map["user_name"] = getUnknownStr(loginResultBean.username)
        map["login_type"] = getUnknownStr(SdkSession.channelId)
        map["cloud_appid"] = getUnknownStr(SdkSession.appId)
        map["role_game_id"] = getUnknownStr(SdkSession.gameId)
        val activity = SdkSession.activity!!
        map["role_game_name"] = if (TextUtils.isEmpty(AppNameCache.appName)) {
            try {
                val packageManager = activity.packageManager
                val applicationInfo = packageManager.getApplicationInfo(activity.packageName, 0)
                AppNameCache.appName =
                    packageManager.getApplicationLabel(applicationInfo).toString()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (TextUtils.isEmpty(AppNameCache.appName)) {
                    AppNameCache.appName = "未知"
                }
            }
            AppNameCache.appName!!
        } else {
            AppNameCache.appName!!
        }
        map["source_platform"] = "cloudPhoneSDK"
        map["initialisation_results"] = initResult
        map["failure_reasons"] = getUnknownStr(msg)
        map["sdk_client_version"] = "3.0.5"
        eventDataReport("c_user_coverage", map)

    }

    /**
     * Shows a toast when init has not succeeded and returns the flag. The log text names
     * showUserCloudPhoneWindow whatever the caller is.
     */
    private fun checkSDKInit(): Boolean {
        if (!initSuccess) {
            Logger.d("SDKCloudPhone", "SDKCloudPhoneManager showUserCloudPhoneWindow initSuccess false")
            GMToastUtils.showLength("SDK未成功初始化！")
        }
        return initSuccess
    }

    /**
     * 展示提示
     */
    @JvmOverloads
    fun showTipsView(tipsStr: String, isFollowFloatDismiss: Boolean = false) {
        // Requires a successful init and a current activity. @JvmOverloads gives Java callers an
        // overload without isFollowFloatDismiss, which then defaults to false.
        if (!checkSDKInit()) {
            return
        }
        val activity = SdkSession.activity
        if (activity != null) {
            CloudPhoneFloatPopup.getInstance(activity)
                .showTipsView(tipsStr, isFollowFloatDismiss)
        }
    }

    /**
     * 未读消息展示
     */

    fun showUnReadMsgView(unReadMsgSize: Int) {
        // Unlike the tips and window methods, this skips the init check and needs only a current
        // activity. The hide and close methods below behave the same way.
        val activity = SdkSession.activity
        if (activity != null) {
            CloudPhoneFloatPopup.getInstance(activity)
                .showUnReadMsgView(unReadMsgSize)
        }
    }

    /**
     * 未读消息隐藏
     */

    fun hideUnReadMsgView() {
        val activity = SdkSession.activity
        if (activity != null) {
            CloudPhoneFloatPopup.getInstance(activity).hideUnReadMsgView()
        }
    }

    /**
     * 引导弹窗关闭
     */

    fun closeGuidePop() {
        val activity = SdkSession.activity
        if (activity != null) {
            CloudPhoneFloatPopup.getInstance(activity).closeGuidePop()
        }
    }

    /**
     * Does nothing unless init succeeded. Teardown runs in this order: dismiss the full popup,
     * cancel the online timer, release the float popup for the given activity, then call fini on
     * the cloud SDK. Clearing initSuccess first means a later init call is no longer blocked.
     */
    fun finishCloudSDK(activity: Activity) {
        if (initSuccess) {
            initSuccess = false
            currentPortraitFullPop?.dismissPopWindow()
            currentPortraitFullPop = null
            onlineTimeTimer?.cancel()
            onlineTimeTimer = null
            CloudPhoneFloatPopup.getInstance(activity).release()
            CloudSdk.getInstance().fini()
            Logger.d("SDKCloudPhone", "finishCloudSDK")
        }
    }

    /**
     * Forwards to the float popup of the current activity. Nothing happens when there is no
     * activity.
     */
    internal fun onHandleCustomerFullScreenExit() {
        val activity = SdkSession.activity
        if (activity != null) {
            CloudPhoneFloatPopup.getInstance(activity).onHandleCustomerFullScreenExit()
        }
    }

    /**
     * Does nothing until checkShowExitGuide has stored a callback.
     */
    fun exitGame() {
        if (cloudExitGuideCallback != null) {
            cloudExitGuideCallback!!.exitGame()
        }
    }


    /**
     * 检查是否展示退出引导弹窗
     */
    fun checkShowExitGuide(callback: CloudExitGuideCallback) {
        // Throttled clicks return before anything is stored. The request and a 2000 ms timeout
        // race through isHandled. The timeout calls isShowPop(false) only if it sets the flag
        // first. ExitGuideCallback gets the same flag and runnable, so the response path can claim
        // the flag and cancel the timeout. If no response claims it within 2000 ms, the caller
        // hears false.
        if (ClickThrottle.isBlocked()) return
        this@SDKCloudPhoneManager.cloudExitGuideCallback = callback

        val isHandled = AtomicBoolean(false)
        val timeoutRunnable = Runnable {
            if (isHandled.compareAndSet(false, true)) {
                callback.isShowPop(false)
            }
        }
        val params: MutableMap<String, Any?> = LinkedHashMap()
        val request = GameExitGuideConfigRequest()
        request.setCallBack(ExitGuideCallback(isHandled, timeoutRunnable, callback))
        request.sendGetRequest(params)
        //超时处理
        mainHandler.postDelayed(timeoutRunnable, 2000L)
    }

    /**
     * Requires a login result and otherwise logs and returns. It records userId as fireFoxCloudUid
     * and builds a new ClientDTO from the token and secret, which restartDevice reads later. It
     * then starts the app with the same arguments.
     */
    fun checkStartCloudApp(
        userId: String,
        userPhoneId: String,
        bindStatus: Int,
        instanceId: String,
        deviceName: String,
        deviceId: String,
        regionId: Long,
        domainName: String,
        clientToken: String,
        clientSecretKey: String
    ) {
        val loginResultBean = SdkSession.loginResult
        if (loginResultBean == null) {
            Logger.d("SDKCloudPhone", "loginResultBean is null")
            return
        }
        loginResultBean.fireFoxCloudUid = userId
        val clientDTO = SDKLoginResultBean.ClientDTOBean()
        clientDTO.clientToken = clientToken
        clientDTO.clientSecretKey = clientSecretKey
        loginResultBean.clientDTO = clientDTO
        startCloudApp(
            userId, userPhoneId, bindStatus, instanceId, deviceName, deviceId, regionId, domainName,
            clientToken, clientSecretKey
        )
    }

    /**
     * Parses a status message from the cloud SDK. A reboot_progress message with status -1 records
     * the restart start time. Status 1 sends the restart report. Both refresh the user cloud phone
     * popup. A top-level onTerminal action only refreshes. Other statuses are ignored. Bad JSON or
     * a null activity is caught and logged.
     */
    internal fun onHandleMessage(status: Int, msg: String) {
        try {
            if (TextUtils.isEmpty(msg)) {
                return
            }
            val msgJson = JSONObject(msg)
            val action = msgJson.optString("action")
            val messageJson = msgJson.optJSONObject("message")
            val messageAction = messageJson?.optString("action")
            // This is null when the message object is missing, so both status comparisons fail and
            // that branch is skipped.
            val messageStatus = messageJson?.optInt("status")
            if ("reboot_progress" == messageAction && (messageStatus == 1 || messageStatus == -1)) {
                CloudPhoneFloatPopup.getInstance(
                    SdkSession.activity!!
                ).refreshUserCloudPhonePop()
                if (messageStatus == -1) {
                    deviceRestartTime = System.currentTimeMillis()
                } else if (messageStatus == 1) {
                    deviceRestartReport()
                }
            } else if ("onTerminal" == action) {
                CloudPhoneFloatPopup.getInstance(SdkSession.activity!!)
                    .refreshUserCloudPhonePop()
            }
        } catch (e: Exception) {
            Logger.d("SDKCloudPhone", "onHandleMessage exception")
            e.printStackTrace()
        }
    }

    /**
     * Wraps the single device name in a list and saves the name and phone id for later reports. It
     * then passes StartConfig to CloudSdk.start with the float UI, loading view, dialog config,
     * orientation, Base64 game config and a CloudAppListener for this device. Exceptions are
     * logged, and deviceStartTime is left unchanged.
     */
    private fun startCloudApp(
        userId: String?,
        userPhoneId: String,
        bindStatus: Int,
        instanceId: String?,
        deviceName: String,
        deviceId: String?,
        regionId: Long,
        domainName: String?,
        clientToken: String?,
        clientSecretKey: String?
    ) {
        try {
            val deviceNameList = ArrayList<String>()
            deviceNameList.add(deviceName)
            currentDeviceName = deviceName
            currentUserPhoneId = userPhoneId
            val builder: StartConfig.Builder =
                StartConfig.Builder(clientToken, clientSecretKey)
                    .setPkgName(SdkSession.packageName)
                    .setUserId(userId)
                    .setUserPhoneId(userPhoneId)
                    .setBindStatus(bindStatus)
                    .setInstanceId(instanceId)
                    .setDeviceId(deviceId)
                    .setDeviceNameList(deviceNameList)
                    .setRegionId(regionId)
                    .setDomainName(domainName)
                    .customizeFloatUiConfig(getFloatUIConfig())

            CloudSdk.getInstance()
                .start(
                    SdkSession.activity,
                    builder
                        .setLoadingUIConfig(
                            getLoadingUIConfig(
                                SdkSession.activity!!
                            )
                        )
                        .setDialogUIConfig(getDialogDefaultConfig())
                        .setOrientation(0)
                        .setGameConfig(
                            initGameConfig(userPhoneId)
                        ) //游戏自定义配置，Base64编码的json
                        .setListener(
                            CloudAppListener(
                                userPhoneId,
                                deviceName
                            )
                        )
                        .create()
                )
            deviceStartTime = System.currentTimeMillis()
        } catch (e: Exception) {
            Logger.d("SDKCloudPhone", "startCloudApp exception")
            e.printStackTrace()
        }
    }

    /**
     * Builds the per-start game config from the channel uid, jwt, phone id and SDK uid. Android's
     * JSONObject.put removes a key when the value is null, so null fields are left out rather than
     * sent as null.
     */
    private fun initGameConfig(userPhoneId: String?): String {
        val jsonObject = JSONObject()
        jsonObject.put("uid", SdkSession.channelUid)
        jsonObject.put("token", SdkSession.channelJwt)
        jsonObject.put("userPhoneId", userPhoneId)
        jsonObject.put("sdkUserId", SdkSession.loginResult?.uid)
        // NO_WRAP keeps the Base64 text on one line. The output is ASCII, so turning it back into
        // a String loses nothing.
        val gameConfig = Base64.encode(jsonObject.toString().toByteArray(), Base64.NO_WRAP)
        return String(gameConfig)
    }

    /**
     * Requires a login result whose clientDTO was filled in by checkStartCloudApp. Without it, the
     * !! chain throws before reboot is called.
     */
    internal fun restartDevice(phoneId: String?) {
        val bundle = Bundle()
        bundle.putString("accessToken", SdkSession.loginResult!!.clientDTO!!.clientToken)
        bundle.putString("secretKey", SdkSession.loginResult!!.clientDTO!!.clientSecretKey)
        bundle.putString("userId", SdkSession.loginResult!!.fireFoxCloudUid)
        bundle.putString("userPhoneId", phoneId)
        CloudSdk.getInstance().reboot(bundle)
    }

    /**
     * Expects HH:mm-HH:mm and checks the current time against a start and end on today's date. For
     * example, 09:00-18:30 at 12:00 gives true. Only the first two dash parts and the first two
     * colon parts are read. A part that is not a number, such as 9:xx, throws inside the try and
     * gives false, and so does a string without ":".
     */
    internal fun isSpecialTimeSlot(timeSlotStr: String): Boolean {
        try {
            //HH:mm-HH:mm
            var contains = false
            if (!TextUtils.isEmpty(timeSlotStr) && timeSlotStr.contains("-")) {
                val split = timeSlotStr.split("-")
                val startTimeStr = split[0]
                val endTimeStr = split[1]
                var startHour = 0
                var startMin = 0
                var endHour = 0
                var endMin = 0
                if (startTimeStr.contains(":") && endTimeStr.contains(":")) {
                    val startTimeSplit = startTimeStr.split(":")
                    val endTimeSplit = endTimeStr.split(":")
                    startHour = startTimeSplit[0].toInt()
                    startMin = startTimeSplit[1].toInt()
                    endHour = endTimeSplit[0].toInt()
                    endMin = endTimeSplit[1].toInt()
                } else {
                    Logger.d("SDKCloudPhone", "SDKCloudPhoneManager isSpecialTimeSlot contains not ':'")
                    return false
                }
                val currentTime = Calendar.getInstance()
                val year = currentTime[Calendar.YEAR]
                val month = currentTime[Calendar.MONTH]
                val day = currentTime[Calendar.DATE]

                // Only year, month, day, hour and minute are set. Seconds and milliseconds keep
                // the values from the moment each Calendar was created.
                val startCalendar = Calendar.getInstance()
                startCalendar[Calendar.YEAR] = year
                startCalendar[Calendar.MONTH] = month
                startCalendar[Calendar.DATE] = day
                startCalendar[Calendar.HOUR_OF_DAY] = startHour
                startCalendar[Calendar.MINUTE] = startMin
                val endCalendar = Calendar.getInstance()
                endCalendar[Calendar.YEAR] = year
                endCalendar[Calendar.MONTH] = month
                endCalendar[Calendar.DATE] = day
                endCalendar[Calendar.HOUR_OF_DAY] = endHour
                endCalendar[Calendar.MINUTE] = endMin
                // Calendar is Comparable, so rangeTo builds a closed range, and contains includes
                // both the start and the end.
                val calendarRange = startCalendar..endCalendar
                contains = calendarRange.contains(currentTime)
            } else {
                Logger.d("SDKCloudPhone", "SDKCloudPhoneManager isSpecialTimeSlot timeSlotStr empty")
            }
            return contains
        } catch (e: Exception) {
            Logger.d("SDKCloudPhone", "SDKCloudPhoneManager isSpecialTimeSlot:" + e.localizedMessage)
            return false
        }

    }

    /**
     * Sends c_restart_cloudphone for the device saved by startCloudApp. The restart click time is
     * formatted from deviceRestartTime. The duration is whole seconds by integer division, so
     * 45600 ms gives 45.
     */
    private fun deviceRestartReport() {
        val loginResultBean = SdkSession.loginResult
        if (loginResultBean != null) {
            val map = HashMap<String, Any>()
            map["user_id"] = getUnknownStr(loginResultBean.uid)
            map["user_name"] = getUnknownStr(loginResultBean.username)
            map["login_type"] = getUnknownStr(SdkSession.channelId)
            map["cloud_appid"] = getUnknownStr(SdkSession.appId)
            map["role_game_id"] = getUnknownStr(SdkSession.gameId)
            val activity = SdkSession.activity!!
            map["role_game_name"] = if (TextUtils.isEmpty(AppNameCache.appName)) {
                try {
                    val packageManager = activity.packageManager
                    val applicationInfo = packageManager.getApplicationInfo(activity.packageName, 0)
                    AppNameCache.appName = packageManager.getApplicationLabel(applicationInfo).toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (TextUtils.isEmpty(AppNameCache.appName)) {
                        AppNameCache.appName = "未知"
                    }
                }
                AppNameCache.appName!!
            } else {
                AppNameCache.appName!!
            }
            map["source_platform"] = "cloudPhoneSDK"
            map["page_name"] = "云机设备页面"
            map["fox_device_id"] = currentUserPhoneId
            map["fox_device_name"] = currentDeviceName
            map["restart_click_type"] = "云手机控制台"
            val restartTime = DateUtil.formatTimestamp(deviceRestartTime)
            map["restart_click_time"] = getUnknownStr(restartTime)
            map["restart_result"] = "成功"
            map["restartduration"] = (System.currentTimeMillis() - deviceRestartTime) / 1000
            eventDataReport("c_restart_cloudphone", map)
        }
    }

    /**
     * Sends hook_click_client with the caller's determine text and the current time. The time
     * field is whole seconds since deviceStartTime plus the 秒 suffix, so 125000 ms gives 125秒. It
     * uses register_channel where other reports use login_type.
     */
    internal fun cloudPhoneBackReport(determineStr: String) {
        val loginResultBean = SdkSession.loginResult
        if (loginResultBean != null) {
            val map = HashMap<String, Any>()
            map["user_id"] = getUnknownStr(loginResultBean.uid)
            map["user_name"] = getUnknownStr(loginResultBean.username)
            map["register_channel"] = "cloudPhoneSDK"
            map["cloud_appid"] = getUnknownStr(SdkSession.appId)
            map["button_control"] = "云机控制界面点击'控制台浮窗'"
            map["button_backgame"] = "控制台界面点击'返回游戏'"
            map["button_determine"] = determineStr
            map["exitbutton_click_time"] =
                getUnknownStr(DateUtil.formatTimestamp(System.currentTimeMillis()))
            map["time"] =
                ((System.currentTimeMillis() - deviceStartTime) / 1000).toString() + "秒"
            map["client_type"] = "cloudPhoneSDK"
            eventDataReport(
                "hook_click_client",
                map
            )
        }
    }

    /**
     * Sends c_cloudphone_page_button_click for the saved device. btnName is stored as given, so a
     * null name stays null instead of becoming 未知.
     */
    internal fun cloudPhoneConsoleBtnReport(btnName: String?) {
        val loginResultBean = SdkSession.loginResult
        if (loginResultBean != null) {
            val map = HashMap<String, Any?>()
            map["user_id"] = getUnknownStr(loginResultBean.uid)
            map["user_name"] = getUnknownStr(loginResultBean.username)
            map["login_type"] = getUnknownStr(SdkSession.channelId)
            map["cloud_appid"] = getUnknownStr(SdkSession.appId)
            map["role_game_id"] = getUnknownStr(SdkSession.gameId)
            val activity = SdkSession.activity!!
            map["role_game_name"] = if (TextUtils.isEmpty(AppNameCache.appName)) {
                try {
                    val packageManager = activity.packageManager
                    val applicationInfo = packageManager.getApplicationInfo(activity.packageName, 0)
                    AppNameCache.appName =
                        packageManager.getApplicationLabel(applicationInfo).toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (TextUtils.isEmpty(AppNameCache.appName)) {
                        AppNameCache.appName = "未知"
                    }
                }
                AppNameCache.appName!!
            } else {
                AppNameCache.appName!!
            }
            map["source_platform"] = "cloudPhoneSDK"
            map["page_name"] = "云机设备页面"
            map["fox_device_id"] = currentUserPhoneId
            map["fox_device_name"] = currentDeviceName
            map["button_name"] = btnName
            eventDataReport("c_cloudphone_page_button_click", map)
        }
    }

    /**
     * Runs only after a successful init and with a current activity. showUserCustomerWindow below
     * follows the same rule.
     */
    fun showUserCloudPhoneWindow() {
        if (!checkSDKInit()) {
            return
        }
        val activity = SdkSession.activity
        if (activity != null) {
            CloudPhoneFloatPopup.getInstance(activity).showUserCloudPhoneWindow()
        }
    }

    fun showUserCustomerWindow() {
        if (!checkSDKInit()) {
            return
        }
        val activity = SdkSession.activity
        if (activity != null) {
            CloudPhoneFloatPopup.getInstance(activity).showUserCustomerWindow()
        }
    }

    /**
     * Sets showUserGuide before the activity check, so the flag changes even when no window opens.
     * checkShowExitGuide must have stored a callback first, or the !! throws. A missing page URL
     * is passed as an empty string.
     */
    fun showUserGuideWindow() {
        if (!checkSDKInit()) {
            return
        }
        SdkSession.showUserGuide = true
        val activity = SdkSession.activity
        if (activity != null) {
            val cloudPhoneFloatPopup = CloudPhoneFloatPopup.getInstance(activity)
            cloudPhoneFloatPopup.showUserGuideWindow(
                SdkSession.exitGuideBean?.pageUrl ?: "",
                cloudExitGuideCallback!!
            )
        }
    }

    /**
     * 更改游戏方向
     */
    internal fun setScreenOrientation(screenOrientation: Int, mContext: Activity) {
        // 0 requests portrait. Any other value requests sensor landscape.
        if (screenOrientation == 0) {
            //竖屏
            mContext.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            //横屏
            mContext.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    /**
     * With no activity, the method returns and the tracked popup is left as it is.
     */
    fun showPortraitFullPop(url: String) {
        val activity = SdkSession.activity
        if (activity != null) {
            // A new popup replaces the tracked one, and the earlier popup is dismissed first.
            currentPortraitFullPop?.dismissPopWindow()
            currentPortraitFullPop = PortraitFullPop(activity)
            currentPortraitFullPop?.showPopWindow(activity, url)
        }
    }

    internal fun startPollingCheckTimer(gameActivity: Activity, loginResultBean: SDKLoginResultBean?) {
        try {
            pollingTimer?.let {
                it.cancel()
                pollingTimer = null
            }
            val pollingFrequency = SdkSession.loginResult?.pollingFrequency ?: 5
            pollingTimer = Timer()
            pollingTimer!!.schedule(
                PollingTask(gameActivity, loginResultBean),
                0,
                (60000.0 * (pollingFrequency.toString().toDoubleOrNull() ?: 5.0)).toLong())
        } catch (e: Exception) {

        }
    }

    /**
     * Only null and empty strings map to 未知. A blank string such as "  " is returned as it is.
     */
    fun getUnknownStr(str: String?): String {
        return if (TextUtils.isEmpty(str)) "未知" else str!!
    }

    /**
     * Logs and returns if any argument is empty. Otherwise it flattens the JSON's top-level keys
     * into form parameters and posts them through SdkH5Request to baseUrl plus requestUrl, with
     * H5PostCallback handling the reply. Malformed jsonStr throws from the JSONObject constructor.
     */
    fun sendPostRequest(baseUrl: String, requestUrl: String, jsonStr: String) {
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(
                jsonStr
            )
        ) {
            Logger.d("SDKCloudPhone", "参数为空")
            return
        }
        val json = JSONObject(jsonStr)
        val params: MutableMap<String, Any?> = HashMap()
        try {
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                params[key] = json[key] ?: ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val request = SdkH5Request(baseUrl, requestUrl)
        request.setCallBack(H5PostCallback())
        request.sendPostRequest(params)
    }

    /**
     * Builds a screenshot request for the URL channel: an HTTP put to the given URL, compression
     * on, and an interval of 30. The headers JSON is Base64-encoded with NO_WRAP. The result
     * listener only logs the code and message, then returns false.
     */
    fun notifyScreenshot(
        phoneId: String,
        url: String,
        clientToken: String,
        clientSecretKey: String,
        fireFoxCloudUid: String
    ) {
        val bundle = Bundle()
        bundle.putString("accessToken", clientToken)
        bundle.putString("secretKey", clientSecretKey)
        bundle.putString("userId", fireFoxCloudUid)
        bundle.putString("userPhoneId", phoneId)
        bundle.putInt("screenshotChannel", ICloudSdkApi.ScreenshotChannel.URL.ordinal)
        bundle.putString("screenshot_callback_url", url)
        bundle.putString("method", "put")
        val headersJson = JSONObject()
        headersJson.put("content-type", "image/jpeg")
        bundle.putString(
            "headers",
            String(
                Base64.encode(
                    headersJson.toString().toByteArray(),
                    Base64.NO_WRAP
                )
            )
        )
        bundle.putBoolean("compress", true)
        bundle.putInt("screenshotInterval", 30)
        CloudSdk.getInstance().notifyScreenshot(
            bundle
        ) { code, message ->
            Logger.d("SDKCloudPhone", "p0=$code,p1=$message")
            false
        }
    }

    /**
     * Resets the per-user exit guide count when the stored day start differs from today's, then
     * saves today. It returns true only when the guide is open, the count is below
     * dailyMaxPopTimes, and a page URL exists. With a maximum of 3, a count of 2 gives true and a
     * count of 3 gives false. This method does not increase the count.
     */
    fun canShowExitPop(): Boolean {
        var result = false
        val sharedPreferencesGM = SdkSession.activity!!.getSharedPreferences(
            "xqhy_cp_SDK",
            Context.MODE_PRIVATE
        )
        var currentDate: Long = 0
        if (SdkSession.loginResult != null) {
            // The key appends the uid through string concatenation, so a null uid becomes the text
            // null in the key.
            currentDate = sharedPreferencesGM.getLong(
                "KEY_EXIT_CURRENT_DATE" + SdkSession.loginResult?.uid,
                0
            )
        }
        val todayTimeMillis = DateUtil.startOfDayMillis(System.currentTimeMillis())
        Logger.d("SDKCloudPhone", "$currentDate---$todayTimeMillis")
        if (currentDate != todayTimeMillis) {
            val sharedPreferencesGame = SdkSession.activity!!.getSharedPreferences(
                "xqhy_cp_SDK",
                Context.MODE_PRIVATE
            )
            if (SdkSession.loginResult != null) {
                // commit writes synchronously, so the reset is on disk before the count is read
                // below.
                sharedPreferencesGame.edit()
                    .putInt("KEY_SDK_EXIT_GUIDE" + SdkSession.loginResult?.uid, 0)
                    .commit()
                Logger.d("SDKCloudPhone", "setShowTime:" + 0)
            }
            val sharedPreferencesGM1 = SdkSession.activity!!.getSharedPreferences(
                "xqhy_cp_SDK",
                Context.MODE_PRIVATE
            )
            if (SdkSession.loginResult != null) {
                sharedPreferencesGM1.edit()
                    .putLong(
                        "KEY_EXIT_CURRENT_DATE" + SdkSession.loginResult?.uid,
                        todayTimeMillis
                    ).commit()
            }
        }
        val sharedPreferencesGame = SdkSession.activity!!.getSharedPreferences(
            "xqhy_cp_SDK",
            Context.MODE_PRIVATE
        )
        val showTimes = if (SdkSession.loginResult != null) {
            sharedPreferencesGame.getInt(
                "KEY_SDK_EXIT_GUIDE" + SdkSession.loginResult?.uid,
                0
            )
        } else {
            Logger.d("SDKCloudPhone", "getShowTime")
            0
        }
        Logger.d("SDKCloudPhone", "canShowExitPop:$showTimes")

        val exitGuideBean  = SdkSession.exitGuideBean
        if (exitGuideBean != null) {
            if (exitGuideBean.isOpen == 1) {
                // dailyMaxPopTimes must be non-null once the guide is open, or the !! throws.
                if (showTimes < exitGuideBean.dailyMaxPopTimes!!) {
                    if (!TextUtils.isEmpty(exitGuideBean.pageUrl)) {
                        result = true
                    }
                }
            }
        }

        return result
    }

    /**
     * Works like canShowExitPop, with the float popup keys and config. It also requires
     * popHiddenSeconds above 0 and non-empty floatText. The date key has a space before the uid,
     * and the count key has none. Code that reads or writes these keys must match them exactly.
     */
    fun canShowFloatPop(): Boolean {
        var result = false
        val sharedPreferencesGM = SdkSession.activity!!.getSharedPreferences(
            "xqhy_cp_SDK",
            Context.MODE_PRIVATE
        )

        var currentDate: Long = 0

        if (SdkSession.loginResult != null) {
            currentDate = sharedPreferencesGM.getLong(
                "KEY_FLOAT_POP_CURRENT_DATE " + SdkSession.loginResult?.uid,
                0
            )
        }

        val todayTimeMillis = DateUtil.startOfDayMillis(System.currentTimeMillis())
        Logger.d(DateUtil.TAG, "$currentDate---$todayTimeMillis")

        if (currentDate != todayTimeMillis) {
            val sharedPreferencesGame = SdkSession.activity!!.getSharedPreferences(
                "xqhy_cp_SDK",
                Context.MODE_PRIVATE
            )
            if (SdkSession.loginResult != null) {
                sharedPreferencesGame.edit()
                    .putInt(
                        "KEY_FLOAT_SHOW_TIME" + SdkSession.loginResult?.uid,
                        0
                    )
                    .commit()
            }
            val sharedPreferencesGM1 = SdkSession.activity!!.getSharedPreferences(
                "xqhy_cp_SDK",
                Context.MODE_PRIVATE
            )
            if (SdkSession.loginResult != null) {
                sharedPreferencesGM1.edit()
                    .putLong(
                        "KEY_FLOAT_POP_CURRENT_DATE " + SdkSession.loginResult?.uid,
                        todayTimeMillis
                    ).commit()
            }
        }
        val sharedPreferencesGame = SdkSession.activity!!.getSharedPreferences(
            "xqhy_cp_SDK",
            Context.MODE_PRIVATE
        )
        val showTimes = if (SdkSession.loginResult != null) {
            sharedPreferencesGame.getInt(
                "KEY_FLOAT_SHOW_TIME" + SdkSession.loginResult?.uid,
                0
            )
        } else {
            0
        }
        val floatPopConfig = SdkSession.loginResult?.floatPopConfig
        if (floatPopConfig != null) {
            if (floatPopConfig.isOpen == 1) {
                if (showTimes < floatPopConfig.dailyMaxPopTimes!!) {
                    // Both dailyMaxPopTimes and popHiddenSeconds are asserted non-null once the
                    // popup config is open.
                    if (floatPopConfig.popHiddenSeconds!! > 0) {
                        if (!TextUtils.isEmpty(floatPopConfig.floatText)) {
                            result = true
                        }
                    }
                }
            }
        }
        return result
    }

}
