/*
 * Holds process-wide SDK state: per-app init parameters and statistics parameters keyed by app id,
 * and reserve-domain parameters keyed by DomainType, each in a map created on first put. Readers
 * treat a map that is still null as empty and fall back to defaults when an id is null or absent.
 * getDefaultInitParams reads app resources and stores them, and getDomainType and getDomainConfig
 * then use the stored domainType. setUserAgent reads DeviceInfoConstant.NETWORK_TYPE when it is
 * called, so the header changes only if it is called again.
 */
package com.galravex.lib

import android.util.Log
import android.webkit.WebSettings

import com.galravex.lib.bean.InitParameter
import com.galravex.lib.bean.ReserveDomainParameter
import com.galravex.lib.bean.StatisticsParameter
import com.galravex.lib.constant.DeviceInfoConstant
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.HttpRequestHelper
import com.galravex.lib.network.net.domain.DomainConfig
import com.galravex.lib.network.net.domain.DomainConfigFactory
import com.galravex.lib.network.net.domain.DomainType
import com.galravex.lib.util.ProxyUtils
import com.galravex.lib.util.deviceutils.GMAppVersionUtils

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object GMSDKUtil {
    private const val TAG = "GMSDKUtil"

    /**
     * Stays null until the first putInitParameter call; a put with an existing appId replaces that
     * entry.
     */
    var initParameterMap: MutableMap<String, InitParameter>? = null

    var inited = false

    /** 是否开启安全模块 **/
    var USE_SECURITY_MODULE = true

    /** 设置User-Agent **/
    @Throws(UnsupportedEncodingException::class)
    fun setUserAgent() {
        // For a 996Box host, the preset SDKConstant.USER_AGENT is sent as it is, with nothing
        // built or encoded here.
        SDKConstant.accessAppInfo?.let { apInfo ->
            if (apInfo.is996Box()) {
                HttpRequestHelper.addHeader(
                    "User-Agent",
                    SDKConstant.USER_AGENT
                )
                return
            }
        }
        val context = SDKContextHolder.getApplicationContext()
        // The whole string is URL-encoded as UTF-8, so spaces become '+' and '/' becomes %2F; for
        // example " sdk/" is sent as "+sdk%2F".
        SDKConstant.USER_AGENT = URLEncoder.encode(
            WebSettings.getDefaultUserAgent(context)
                    + " sdk/" + getSDKVersionName()
                    + " app/" + GMAppVersionUtils.getVersionName(context)
                    + " net/" + DeviceInfoConstant.NETWORK_TYPE,
            StandardCharsets.UTF_8.name()
        )
        HttpRequestHelper.addHeader("User-Agent", SDKConstant.USER_AGENT)
    }

    /******************************** 初始化参数相关 start  *******************************/

    /* 存储初始化参数， */
    @JvmStatic
    fun putInitParameter(appId: String, initParameter: InitParameter) {
        if (initParameterMap == null) {
            initParameterMap = mutableMapOf()
        }
        initParameterMap!![appId] = initParameter
    }

    /* 获取初始化参数， */
    @JvmStatic
    fun getInitParameter(appId: String?): InitParameter? {
        if (appId == null) {
            return null
        }
        return initParameterMap?.get(appId)
    }

    /* 删除初始化参数， */
    @JvmStatic
    fun removeInitParameter(appId: String?) {
        if (appId == null) {
            return
        }
        initParameterMap?.remove(appId)
    }

    @JvmStatic
    fun getDefaultInitParams() {
        // Returns at once while DEFAULT_APP_ID is non-blank, so the resources are loaded
        // successfully at most once; a failed run leaves it blank and a later call tries again.
        if (SDKConstant.DEFAULT_APP_ID.isNotBlank()) {
            return
        }
        try {
            val context = SDKContextHolder.getApplicationContext()
            // ProxyUtils.getString's result is passed to Context.getString(int), so it serves as a
            // resource id for the name given.
            val appId = context.getString(ProxyUtils.getString(context, "app_id"))
            val appKey = context.getString(ProxyUtils.getString(context, "app_key"))
            val channelId = context.getString(ProxyUtils.getString(context, "channel_id"))
            // Flags already stored for this appId are kept, so only appId, appKey and channelId
            // are refreshed; with no earlier entry they default to false, false, false, 0 and
            // DomainType.DEFAULT.
            val initParameter = getInitParameter(appId)
            val authSuc = initParameter?.isAuthSuc ?: false
            val isReportDeviceLogin = initParameter?.isReportDeviceLogin ?: false
            val isMain = initParameter?.isMain ?: false
            val durationPeriod = initParameter?.durationPeriod ?: 0
            val domainType = initParameter?.domainType ?: DomainType.DEFAULT
            val parameter = InitParameter(
                appId,
                appKey,
                channelId,
                authSuc,
                isReportDeviceLogin,
                isMain,
                durationPeriod,
                domainType
            )
            putInitParameter(appId, parameter)
            // Set only after the put succeeds, so an exception earlier leaves DEFAULT_APP_ID
            // blank.
            SDKConstant.DEFAULT_APP_ID = appId
        } catch (e: Exception) {
            // Any failure, such as a missing resource, is logged and swallowed, and the caller
            // gets no signal.
            Log.e(TAG, "default init parameters not loaded", e)
        }
    }

    /******************************** 初始化参数相关 end  *******************************/

    /******************************** 域名相关 start  *******************************/

    fun getDomainConfig(appId: String?): DomainConfig = DomainConfigFactory.getDomainConfig(getDomainType(appId))

    /**
     * A known appId gives its stored domainType; a null appId, an unknown appId or a null map
     * gives DomainType.fromValue(HttpConstant.SDK_DOMAIN).
     */
    fun getDomainType(appId: String?): DomainType = appId?.let { initParameterMap?.get(it)?.domainType } ?: DomainType.fromValue(HttpConstant.SDK_DOMAIN)

    /******************************** 域名相关 end  *******************************/

    /******************************** 统计相关 start  *******************************/

    /* 统计参数Map */
    private var statisticsParameterMap: MutableMap<String, StatisticsParameter>? = null

    /* 存储统计参数， */
    fun putStatisticParameter(appId: String, statisticsParameter: StatisticsParameter) {
        if (statisticsParameterMap == null) {
            statisticsParameterMap = mutableMapOf()
        }
        statisticsParameterMap!![appId] = statisticsParameter
    }

    /* 获取统计参数， */
    fun getStatisticParameter(appId: String? = null): StatisticsParameter? =
        statisticsParameterMap?.get(appId ?: SDKConstant.MAIN_APP_ID)

    /* 删除统计参数， */
    fun removeStatisticParameter(appId: String?) {
        if (appId == null) {
            return
        }
        statisticsParameterMap?.remove(appId)
    }

    /**
     * Unlike getStatisticParameter, a null appId does not fall back to MAIN_APP_ID: a null or
     * unknown appId gives Platform.ALI.
     */
    fun getReportPlatform(appId: String?): StatisticsParameter.Platform =
        appId?.let { statisticsParameterMap?.get(it)?.reportPlatform } ?: StatisticsParameter.Platform.ALI

    /******************************** 统计相关 end  *******************************/

    /******************************** 备用域名相关 start  *******************************/

    /* 备用域名Map */
    private var reserveDomainParameterMap: MutableMap<DomainType, ReserveDomainParameter>? = null

    /**
     * There is one reserve entry per DomainType, and a later put for the same type replaces it.
     */
    fun putReserveDomainParameter(domainType: DomainType, reserveDomainParameter: ReserveDomainParameter) {
        if (reserveDomainParameterMap == null) {
            reserveDomainParameterMap = mutableMapOf()
        }
        reserveDomainParameterMap!![domainType] = reserveDomainParameter
    }

    /**
     * Null when nothing is registered for this type or no put has happened yet.
     */
    fun getReserveDomainParameter(domainType: DomainType): ReserveDomainParameter?
            = reserveDomainParameterMap?.get(domainType)

    /******************************** 备用域名相关 end  *******************************/

    /*******************************************版本号 Start **********************************************/

    /**
     * @Description: banbenhao
     */
    fun getSDKVersionName(): String {
        // setUserAgent appends this after " sdk/" in the User-Agent.
        return "1.4.3.2"
    }

    /**
     * @Description: SDK-版本号
     */
    fun getSDKVersionCode(): Int {
        return 20260305
    }
    /*******************************************版本号 End **********************************************/
}
