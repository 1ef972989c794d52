/*
 * Validates the parameters of game analytics events and forwards each accepted call to
 * StatisConstant, which does the reporting. A call that fails a check is logged at error level and
 * dropped, with no exception or return value to tell the caller. Most events have four overloads:
 * plain, with an appId, with an extra map, and with both. The map-only form passes a null appId
 * into the three-argument StatisConstant call. This object keeps no state of its own: the box id,
 * user id and duration pause flag are written into SDKConstant and StatisConstant, and exitGame
 * ends by closing the database through GmDatabaseHelper.
 */
package com.galravex.statistics

import android.util.Log
import com.galravex.lib.bean.AccessAppInfo
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.db.GmDatabaseHelper
import com.galravex.lib.oaid.OAIDConstants
import com.galravex.statistics.bean.ExpandInfoBean
import com.galravex.statistics.bean.PayStatisBean
import com.galravex.statistics.bean.RoleStatisBean
import com.galravex.statistics.constant.StatisConstant

/**
 * 接入sdk
 * 1.设备登录   deviceLogin()
 * 2.登录成功 setLogin()
 * 3.注册成功 setRegister()
 * 4.有角色登录游戏 enterGame()
 * 5.有新建角色   setCreateRole()
 * 6.有任务产生，需要上传任务步骤  setRoleTask()
 * 7.获取订单前调用    setPrePay()
 * 8.充值成功后调用 setPayFinish()
 * 9.页面访问  setAccessPage()
 */
object StatisManager {

    /**
     * Log tag shared by every validation message in this object, so filtering on this one tag
     * shows all dropped calls.
     */
    private const val TAG = "SDKConfigure"

    /**
     * 登录用户成功,须游戏调用  userId为用户的唯一id
     * @param userId
     */
    @JvmStatic
    fun setLogin(userId: String) {
        // An empty id stops the call before anything reaches StatisConstant. The parameter is a
        // non-null String, so a null passed from Java fails Kotlin's entry null check and throws
        // instead of being logged here.
        if (userId.isEmpty()) {
            Log.e(TAG, "setLogin: userId为空")
            return
        }
        StatisConstant.setLogin(userId)
    }

    /**
     * Same empty-id rule as the one-argument form, after which appId is passed through unchanged,
     * including when it is null.
     */
    @JvmStatic
    fun setLogin(userId: String, appId: String?) {
        if (userId.isEmpty()) {
            Log.e(TAG, "setLogin: userId为空")
            return
        }
        StatisConstant.setLogin(userId, appId)
    }

    /**
     * The map-only form fills the appId slot with null so that the three-argument StatisConstant
     * overload can be reused.
     */
    @JvmStatic
    fun setLogin(userId: String, map: Map<String, Any?>?) {
        if (userId.isEmpty()) {
            Log.e(TAG, "setLogin: userId为空")
            return
        }
        // The cast changes only the static type. Generic arguments are erased at runtime, so it
        // never fails, and any null values inside the map are still passed on.
        StatisConstant.setLogin(userId, null, map as Map<String, Any>?)
    }

    /**
     * Full form of login; the other three setLogin overloads match this one with appId or map left
     * null or absent.
     */
    @JvmStatic
    fun setLogin(userId: String, appId: String?, map: Map<String, Any?>?) {
        if (userId.isEmpty()) {
            Log.e(TAG, "setLogin: userId为空")
            return
        }
        StatisConstant.setLogin(userId, appId, map as Map<String, Any>?)
    }

    /**
     * 注册用户成功,须游戏调用
     * @param userId
     */
    @JvmStatic
    fun setRegister(userId: String) {
        // Registration uses the same empty-id rule as login and the same four-overload pattern.
        if (userId.isEmpty()) {
            Log.e(TAG, "setRegister: userId为空")
            return
        }
        StatisConstant.setRegister(userId)
    }

    @JvmStatic
    fun setRegister(userId: String, appId: String?) {
        if (userId.isEmpty()) {
            Log.e(TAG, "setRegister: userId为空")
            return
        }
        StatisConstant.setRegister(userId, appId)
    }

    /**
     * As with setLogin, null takes the appId position when only the map is given.
     */
    @JvmStatic
    fun setRegister(userId: String, map: Map<String, Any?>?) {
        if (userId.isEmpty()) {
            Log.e(TAG, "setRegister: userId为空")
            return
        }
        StatisConstant.setRegister(userId, null, map as Map<String, Any>?)
    }

    @JvmStatic
    fun setRegister(userId: String, appId: String?, map: Map<String, Any?>?) {
        if (userId.isEmpty()) {
            Log.e(TAG, "setRegister: userId为空")
            return
        }
        StatisConstant.setRegister(userId, appId, map as Map<String, Any>?)
    }

    /**
     * 登录游戏成功,须游戏调用
     * @param bean 需传入server_id,job_id
     */
    @JvmStatic
    fun enterGame(bean: RoleStatisBean) {
        // Checks run in order and the first failure returns. A bean missing both server_id and
        // job_id therefore logs only the server_id message. isNullOrEmpty rejects both null and
        // "".
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: job_id为空")
            return
        }
        StatisConstant.enterGame(bean)
    }

    /**
     * role_id is not required to enter the game, unlike setCreateRole and setRoleTask.
     */
    @JvmStatic
    fun enterGame(bean: RoleStatisBean, appId: String?) {
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: job_id为空")
            return
        }
        StatisConstant.enterGame(bean, appId)
    }

    @JvmStatic
    fun enterGame(bean: RoleStatisBean, map: Map<String, Any?>?) {
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: job_id为空")
            return
        }
        // A null appId is substituted so that the map reaches the three-argument
        // StatisConstant.enterGame.
        StatisConstant.enterGame(bean, null, map as Map<String, Any>?)
    }

    @JvmStatic
    fun enterGame(bean: RoleStatisBean, appId: String?, map: Map<String, Any?>?) {
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: job_id为空")
            return
        }
        StatisConstant.enterGame(bean, appId, map as Map<String, Any>?)
    }

    /**
     * 创建角色成功回调,在创建角色成功回调时调用
     * @param bean 需传入role_id,server_id,job_id
     */
    @JvmStatic
    fun setCreateRole(bean: RoleStatisBean) {
        // Creating a role needs role_id, server_id and job_id, checked in that order. For example,
        // a bean with role_id "r1", server_id "" and job_id "" is dropped with only the server_id
        // message.
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: job_id为空")
            return
        }
        StatisConstant.setCreateRole(bean)
    }

    /**
     * Same three required fields as the plain form; appId may be null.
     */
    @JvmStatic
    fun setCreateRole(bean: RoleStatisBean, appId: String?) {
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: job_id为空")
            return
        }
        StatisConstant.setCreateRole(bean, appId)
    }

    /**
     * Same checks, with null passed for appId so that the map can be forwarded.
     */
    @JvmStatic
    fun setCreateRole(bean: RoleStatisBean, map: Map<String, Any?>?) {
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: job_id为空")
            return
        }
        StatisConstant.setCreateRole(bean, null, map as Map<String, Any>?)
    }

    /**
     * Full form; validation is the same as in the other three overloads.
     */
    @JvmStatic
    fun setCreateRole(
        bean: RoleStatisBean,
        appId: String?,
        map: Map<String, Any?>?
    ) {
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: job_id为空")
            return
        }
        StatisConstant.setCreateRole(bean, appId, map as Map<String, Any>?)
    }

    /**
     * 在任务产生后调用
     * @param bean 需传入role_id,server_id,任务id
     */
    @JvmStatic
    fun setRoleTask(bean: RoleStatisBean) {
        // Tasks require task_id in place of job_id, and job_id is not checked for this event.
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: server_id为空")
            return
        }
        // Example: role_id "r1", server_id "s1" and task_id "" pass the first two checks and are
        // dropped here with the task_id message.
        if (bean.task_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: task_id为空")
            return
        }
        StatisConstant.setRoleTask(bean)
    }

    /**
     * Same required fields as the plain setRoleTask, with appId forwarded as given.
     */
    @JvmStatic
    fun setRoleTask(bean: RoleStatisBean, appId: String?) {
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: server_id为空")
            return
        }
        if (bean.task_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: task_id为空")
            return
        }
        StatisConstant.setRoleTask(bean, appId)
    }

    /**
     * null takes the appId position so that the map overload of StatisConstant.setRoleTask can be
     * used.
     */
    @JvmStatic
    fun setRoleTask(bean: RoleStatisBean, map: Map<String, Any?>?) {
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: server_id为空")
            return
        }
        if (bean.task_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: task_id为空")
            return
        }
        StatisConstant.setRoleTask(bean, null, map as Map<String, Any>?)
    }

    /**
     * Full form; validation is the same as in the other setRoleTask overloads.
     */
    @JvmStatic
    fun setRoleTask(
        bean: RoleStatisBean,
        appId: String?,
        map: Map<String, Any?>?
    ) {
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: server_id为空")
            return
        }
        if (bean.task_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleTask: task_id为空")
            return
        }
        StatisConstant.setRoleTask(bean, appId, map as Map<String, Any>?)
    }

    /**
     * 针对在线充值，调用该方法上传订单
     * @param bean 需传入amount,order_id,channel,role_id,server_id
     */
    @JvmStatic
    fun setPrePay(bean: PayStatisBean) {
        // Amount is checked first. Null and exactly 0 both count as missing, and any other number
        // goes on to the string checks.
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        // Example: amount 600, order_id "o1" and channel "" pass the first two checks and stop
        // here, so role_id and server_id are never examined.
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        // Reached only when amount and all four string fields are present.
        StatisConstant.setPrePay(bean)
    }

    /**
     * Same five checks in the same order; appId may be null.
     */
    @JvmStatic
    fun setPrePay(bean: PayStatisBean, appId: String?) {
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        StatisConstant.setPrePay(bean, appId)
    }

    /**
     * Same checks, with null passed for appId so that the map can be forwarded.
     */
    @JvmStatic
    fun setPrePay(bean: PayStatisBean, map: Map<String, Any?>?) {
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        StatisConstant.setPrePay(bean, null, map as Map<String, Any>?)
    }

    /**
     * Full form; validation is the same as in the other setPrePay overloads.
     */
    @JvmStatic
    fun setPrePay(
        bean: PayStatisBean,
        appId: String?,
        map: Map<String, Any?>?
    ) {
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        StatisConstant.setPrePay(bean, appId, map as Map<String, Any>?)
    }

    /**
     * 针对在线充值，调用该方法上传充值成功订单
     * @param bean 需传入amount,order_id,channel,role_id,server_id
     */
    @JvmStatic
    fun setPayFinish(bean: PayStatisBean) {
        // A finished payment uses the same five required fields, checked in the same order as
        // setPrePay, so a bean accepted by setPrePay passes these checks too.
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        // Reached only after all five checks pass.
        StatisConstant.setPayFinish(bean)
    }

    /**
     * Same checks as the plain setPayFinish, with appId forwarded as given.
     */
    @JvmStatic
    fun setPayFinish(bean: PayStatisBean, appId: String?) {
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        StatisConstant.setPayFinish(bean, appId)
    }

    /**
     * null takes the appId position so that the map reaches the three-argument
     * StatisConstant.setPayFinish.
     */
    @JvmStatic
    fun setPayFinish(bean: PayStatisBean, map: Map<String, Any?>?) {
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        StatisConstant.setPayFinish(bean, null, map as Map<String, Any>?)
    }

    /**
     * Full form; validation is the same as in the other setPayFinish overloads.
     */
    @JvmStatic
    fun setPayFinish(bean: PayStatisBean, appId: String?, map: Map<String, Any?>?) {
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        StatisConstant.setPayFinish(bean, appId, map as Map<String, Any>?)
    }

    /**
     * 页面访问数据上报
     */
    @JvmStatic
    fun setAccessPage(map: Map<String, Any?>) {
        // There is no validation here. The map goes straight to StatisConstant, and an empty map
        // is forwarded as it is.
        StatisConstant.setAccessPage(map as Map<String, Any>)
    }

    /**
     * Same as the one-argument form, plus an appId that may be null.
     */
    @JvmStatic
    fun setAccessPage(map: Map<String, Any?>, appId: String?) {
        StatisConstant.setAccessPage(map as Map<String, Any>, appId)
    }

    /**
     * 点击事件数据上报
     * eventName 当前点击事件名称
     */
    @JvmStatic
    fun setOnEvent(eventName: String) {
        // Only an empty name is rejected. A whitespace-only name such as " " is not empty and
        // passes.
        if (eventName.isEmpty()) {
            Log.e(TAG, "setOnEvent: eventName为空")
            return
        }
        StatisConstant.setOnEvent(eventName)
    }

    @JvmStatic
    fun setOnEvent(eventName: String, appId: String?) {
        if (eventName.isEmpty()) {
            Log.e(TAG, "setOnEvent: eventName为空")
            return
        }
        StatisConstant.setOnEvent(eventName, appId)
    }

    /**
     * null takes the appId position so that the map can reach the three-argument
     * StatisConstant.setOnEvent.
     */
    @JvmStatic
    fun setOnEvent(eventName: String, map: Map<String, Any?>?) {
        if (eventName.isEmpty()) {
            Log.e(TAG, "setOnEvent: eventName为空")
            return
        }
        StatisConstant.setOnEvent(eventName, null, map as Map<String, Any>?)
    }

    /**
     * Full form; the empty-name rule is the same as in the other overloads.
     */
    @JvmStatic
    fun setOnEvent(eventName: String, appId: String?, map: Map<String, Any?>?) {
        if (eventName.isEmpty()) {
            Log.e(TAG, "setOnEvent: eeventName为空")
            return
        }
        StatisConstant.setOnEvent(eventName, appId, map as Map<String, Any>?)
    }

    /**
     * 退出游戏，并关闭数据库
     */
    @JvmStatic
    fun exitGame() {
        // StatisConstant.exitGame runs first, while the database is still open.
        StatisConstant.exitGame()
        // The database is closed second, only after the exit has been handed to StatisConstant.
        GmDatabaseHelper.closeDatabase()
    }

    /**
     * 扩展信息申报
     */
    @JvmStatic
    fun setExpandInfo(bean: ExpandInfoBean) {
        // No validation; the bean is passed on exactly as given.
        StatisConstant.setExpandInfo(bean)
    }

    /**
     * 打印设备信息
     */
    @JvmStatic
    fun printDeviceInfo(): Map<String, Any?> {
        // Returns whatever map StatisConstant builds; this object adds nothing to it.
        return StatisConstant.printDeviceInfo()
    }

    /**
     * 获取OAID信息
     */
    @JvmStatic
    fun getOAID(): String {
        // Reads OAIDConstants.OAID at the moment of the call and converts it with toString, so the
        // result is always returned as text.
        return OAIDConstants.OAID.toString()
    }

    /**
     * 设备登录
     */
    @JvmStatic
    fun deviceLogin(appId: String? = null) {
        // The default appId is visible only to Kotlin callers. Without @JvmOverloads, Java sees a
        // single method that requires the argument.
        StatisConstant.setDeviceLogin(appId)
    }

    /**
     * 设置boxId
     */
    @JvmStatic
    fun setBoxId(boxId: String) {
        // Creates an empty AccessAppInfo when none exists yet, so that the box id always has a
        // holder to be stored in.
        if (SDKConstant.accessAppInfo == null) {
            SDKConstant.accessAppInfo = AccessAppInfo()
        }
        // The safe call is still required because accessAppInfo is a mutable property, so the
        // compiler cannot rely on the null check above.
        SDKConstant.accessAppInfo?.boxId = boxId
    }

    /**
     * 获取boxId
     */
    @JvmStatic
    fun getBoxId(): String? {
        // Returns null when no AccessAppInfo has been created yet.
        return SDKConstant.accessAppInfo?.boxId
    }

    /**
     * 用户在游戏内主动调用该方法，暂停时长计时
     */
    @JvmStatic
    fun pauseDurationEvent() {
        // The flag is set before onPauseTimer runs, so it already reads true during that call.
        StatisConstant.mIsUserPauseDuration = true
        StatisConstant.onPauseTimer()
    }

    /**
     * 用户在游戏内主动调用该方法，恢复时长计时
     */
    @JvmStatic
    fun resumeDurationEvent() {
        // The flag is cleared before onResumeTimer runs, in the same order as the pause.
        StatisConstant.mIsUserPauseDuration = false
        StatisConstant.onResumeTimer()
    }

    /**
     * 设置游戏User Id
     */
    @JvmStatic
    fun setUserId(userId: String, appId: String? = null) {
        // An empty id is rejected; appId is optional and defaults to null.
        if (userId.isEmpty()) {
            Log.e(TAG, "setUserId: userId为空")
            return
        }
        // putUserId takes appId first and userId second, the reverse of this method's parameter
        // order.
        StatisConstant.putUserId(appId, userId)
    }
}
