package com.galravex.statistics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.galravex.lib.GMSDKUtil
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.authentication.SDKServiceUtil
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.bean.InitParameter
import com.galravex.lib.bean.StatisticsParameter
import com.galravex.lib.constant.DeviceInfoConstant
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.network.net.domain.DomainType
import com.galravex.lib.oaid.OAIDConstants
import com.galravex.lib.util.GMAppUtil
import com.galravex.lib.util.ProxyUtils
import com.galravex.statistics.constant.StatisConstant
import com.galravex.statistics.listener.IInitCallback
import com.galravex.update.bean.UpgradeResponse
import com.galravex.update.view.ForceUpdateActivity

/**
 * The SDK's entry: preInit in the game's Application, init with the game's app id, key and channel
 * once it has an Activity. init registers the app, asks the server for its policy (authorisation,
 * module permissions, upload credentials) and, for the main app, starts each module that is in
 * the app with the permission the server grants.
 */
object SDKConfigure {
    private const val TAG = "SDKConfigure"

    /** The OAID lookup has answered (OAIDConstants.OAID or SDKConstant.OAID_ERROR). */
    var MOAIDHasCallback = false

    /** The IP lookup has answered (DeviceInfoConstant.IPV6). */
    @JvmField
    var MIPHasCallback = false

    /** HttpConstant fields and the string resources of the host's SDK config that set them. */
    private val CONFIG = mapOf(
        "SDK_TRIPARTITE" to "tripartite_channel", "SDK_TRIPARTITE_MODEL" to "tripartite_model",
        "LAUNCH_MODEL" to "launch_model", "SDK_DOMAIN" to "sdk_domain", "SDK_PROMOTE_ID" to "promote_id",
        "YIDUN_KEY" to "yidun_key", "CLIENT_ENV" to "client_env",
        "SDK_JL_KEY" to "jl_key", "SDK_JL_CHANNEL" to "jl_channel", "SDK_KS_KEY" to "ks_key",
        "SDK_KS_NAME" to "ks_name", "SDK_KS_CHANNEL" to "ks_channel", "SDK_GDT_ID" to "gdt_id",
        "SDK_GDT_KEY" to "gdt_key", "SDK_UM_KEY" to "um_key", "SDK_UM_CHANNEL" to "um_channel",
        "SDK_RY_KEY" to "ry_key", "SDK_RY_CHANNEL" to "ry_channel"
    )

    /**
     * Lifecycle callbacks are registered once per Application. A repeated preInit, for example
     * from init, would otherwise get every callback twice and double the start count.
     */
    private var trackedApp: Application? = null

    /** Before the player's consent: contexts, config, lifecycle tracking and the modules' pre-init. */
    @JvmStatic
    fun preInit(context: Application) {
        SDKContextHolder.init(context)
        HttpConstant.SDK_PACK_NAME = context.packageName
        loadConfig(context)
        if (trackedApp !== context) {
            LifecycleTracker.started = 0 // a new Application: none of its Activities has started yet
            context.registerActivityLifecycleCallbacks(LifecycleTracker)
            trackedApp = context
        }
        // A module absent from the app has a null service and is skipped.
        SDKServiceUtil.getApmService()?.apmModulePreInit()
        SDKServiceUtil.getTripartiteService()?.tripartitePreInit(context)
    }

    /**
     * Each entry sets the HttpConstant field of that name from the host's string resource.
     */
    private fun loadConfig(context: Context) {
        for ((field, name) in CONFIG) {
            val id = ProxyUtils.getString(context, name)
            // A resource the host does not define leaves the field at its default.
            if (id == 0) continue
            val value = context.getString(id)
            val f = HttpConstant::class.java.getField(field)
            // A Boolean field is true only for "true" in any case. Any other text, such as "1",
            // gives false.
            if (f.type == Boolean::class.javaPrimitiveType) f.setBoolean(null, value.toBoolean()) else f.set(null, value)
        }
    }

    /**
     * isMain: the game's own app (sets MAIN_APP_ID and the channel, starts the modules); other
     * apps (e.g. the cloud phone's statistics app) are only authorised. May be called again after
     * an error.
     */
    @JvmStatic
    fun init(activity: Activity, appId: String, appKey: String, channel: String?, isMain: Boolean, listener: IInitCallback) {
        // A game that skipped preInit gets it here, with the Activity's Application.
        if (SDKContextHolder.getApplicationContext() == null) {
            preInit(activity.application)
        }
        SDKContextHolder.init(activity)
        // A repeat init for the same appId keeps the earlier authorisation, device-login report,
        // duration period and domain. The key, channel (null becomes "") and isMain are taken
        // anew.
        val old = GMSDKUtil.getInitParameter(appId)
        val parameter = InitParameter(
            appId, appKey, channel ?: "", old?.isAuthSuc ?: false, old?.isReportDeviceLogin ?: false, isMain,
            old?.durationPeriod ?: 0, old?.domainType ?: DomainType.fromValue(HttpConstant.SDK_DOMAIN)
        )
        GMSDKUtil.putInitParameter(appId, parameter)
        if (isMain) {
            SDKConstant.MAIN_APP_ID = appId
            HttpConstant.SDK_CHANNEL_ID = channel ?: ""
        }
        // This runs before the request body is built, which reads DeviceInfoConstant.NETWORK_TYPE.
        lookUpDevice(activity)
        GMSDKUtil.setUserAgent()
        AppPolicyRequest(appId).setCallBack(object : AbsBaseRequest.CallBack<ResponseBean<AppPolicy>>() {
            override fun onRequestSuccess(result: ResponseBean<AppPolicy>?) {
                // An answer without data still counts as authorised, with defaults: every
                // permission 0, no credentials and no upgrade.
                val policy = result?.data ?: AppPolicy()
                parameter.isAuthSuc = true
                parameter.durationPeriod = policy.duration_period
                // Without sts the app keeps whatever statistics parameter it had.
                policy.sts?.let { GMSDKUtil.putStatisticParameter(appId, it.toParameter()) }
                Log.i(TAG, "init $appId: authorised, main=$isMain")
                StatisConstant.init(appId)
                StatisConstant.setDeviceStartAuth(appId)
                if (isMain) {
                    SDKConstant.PAY_SANDBOX = policy.pay_sandbox
                    // The modules start before inited is set. Until then the lifecycle tracker
                    // hands them no resume or pause.
                    startModules(activity, policy)
                    // The update screen opens over the game's Activity after the modules have
                    // started.
                    policy.upgrade?.let { activity.startActivity(Intent(activity, ForceUpdateActivity::class.java).putExtra("update_data", it)) }
                    GMSDKUtil.inited = true
                }
                listener.initSuccess()
            }

            override fun onRequestDefeat(result: ResponseBean<*>?) {
                Log.w(TAG, "init $appId failed: ${result?.code} ${result?.msg}")
                // A failed init marks the app unauthorised, even when an earlier init had
                // succeeded.
                parameter.isAuthSuc = false
                listener.initError(result?.code ?: -1, result?.msg)
            }
        }).sendPostRequest(mutableMapOf("package" to activity.packageName, "net_type" to DeviceInfoConstant.NETWORK_TYPE))
    }

    /** Network type and IPv6 address; the OAID needs a provider SDK, which this app does not have. */
    private fun lookUpDevice(context: Context) {
        DeviceInfoConstant.init(context)
        // The IP lookup counts as answered as soon as DeviceInfoConstant is initialised.
        MIPHasCallback = true
        StatisConstant.setDeviceStartIP()
        // The OAID is marked missing only once per process; later inits skip this block.
        if (!MOAIDHasCallback) {
            OAIDConstants.OAID = null
            SDKConstant.OAID_ERROR = "no OAID provider"
            MOAIDHasCallback = true
            StatisConstant.setDeviceStartOAID()
        }
    }

    /**
     * Each module gets the server's flag for it (1 = granted).
     */
    private fun startModules(context: Context, policy: AppPolicy) {
        SDKServiceUtil.getLoginService()?.loginModuleInit(context, policy.use_login)
        SDKServiceUtil.getPayService()?.payModuleInit(context, policy.use_pay)
        SDKServiceUtil.getTripartiteService()?.tripartiteModuleInit(context, policy.use_tripartite)
        SDKServiceUtil.getApmService()?.apmModuleInit(context, policy.apm_tracker, policy.apm_net_sample_rate, policy.apm_crash)
    }

    /**
     * Keeps the game's current Activity, the foreground flag, and hands the game's resume/pause to
     * the started modules (the SDK's own screens aside).
     */
    private object LifecycleTracker : Application.ActivityLifecycleCallbacks {
        /**
         * This counts Activities started and not yet stopped, across the game's and the SDK's own.
         */
        var started = 0

        /**
         * Only the step from 0 to 1 reports coming to the foreground.
         */
        override fun onActivityStarted(activity: Activity) {
            if (started++ == 0) StatisConstant.onReception()
            GMAppUtil.isForeground = true
        }

        override fun onActivityStopped(activity: Activity) {
            // The count is clamped at 0. An Activity started before registration would otherwise
            // take it from 0 to -1 when it stops.
            started = maxOf(0, started - 1)
            GMAppUtil.isForeground = started > 0
            if (started == 0) StatisConstant.onBackstage()
        }

        override fun onActivityResumed(activity: Activity) {
            // The SDK's own screens never become the current context and never reach the modules.
            if (activity is BaseActivity) return
            SDKContextHolder.init(activity)
            if (GMSDKUtil.inited) {
                SDKServiceUtil.getLoginService()?.onResume(activity)
                SDKServiceUtil.getTripartiteService()?.onResume(activity)
            }
        }

        override fun onActivityPaused(activity: Activity) {
            // Pause is skipped for the same screens, and before init has finished, just as resume
            // is.
            if (activity is BaseActivity || !GMSDKUtil.inited) return
            SDKServiceUtil.getLoginService()?.onPause()
            SDKServiceUtil.getTripartiteService()?.onPause(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}

/** The app's policy, from POST {SDK domain}/api/v1/app/upolicy. Module permissions: 1 = granted. */
internal class AppPolicy {
    /**
     * A flag missing from the answer stays 0, which means not granted.
     */
    var use_login = 0
    var use_pay = 0
    var use_tripartite = 0
    var apm_tracker = 0
    var apm_net_sample_rate = 0
    var apm_crash = 0
    /** Seconds between duration reports. */
    var duration_period = 0
    var pay_sandbox = 0
    var sts: StsCredentials? = null
    /** A newer version of the game, when the server offers one: shown by the update screen. */
    var upgrade: UpgradeResponse? = null
}

/** Upload credentials of the app's log service: "aliyun" (SLS) or "tencent" (CLS). */
internal class StsCredentials {
    var platform: String? = null
    var accessKeyId: String? = null
    var accessKeySecret: String? = null
    var securityToken: String? = null
    var project: String? = null
    var logStore: String? = null
    var logStoreApm: String? = null
    var endpoint: String? = null
    var expiration: String? = null
    var topicId: String? = null
    var topicIdApm: String? = null

    /**
     * Any platform other than "tencent", none included, gives the Aliyun parameter. The two
     * constructors take their arguments in different orders.
     */
    fun toParameter(): StatisticsParameter = if (platform == "tencent") {
        StatisticsParameter(StatisticsParameter.Platform.TENCENT, securityToken, endpoint, topicId, topicIdApm, accessKeyId, accessKeySecret, null)
    } else {
        StatisticsParameter(StatisticsParameter.Platform.ALI, securityToken, accessKeyId, accessKeySecret, project, logStore, logStoreApm, endpoint, expiration, null)
    }
}

internal class AppPolicyRequest(appId: String) : AbsBaseRequest(appId) {
    /**
     * The policy comes from the SDK server's domain, not the log service.
     */
    override fun setBaseUrl(): String = currentDomainConfig.baseURL

    override fun setUrl(): String = "/api/v1/app/upolicy"
}
