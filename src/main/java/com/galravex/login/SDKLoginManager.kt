/*
 * Keeps the login state for the SDK in one singleton and routes each login, logout and account
 * flow. The game calls autoLogin, login, yiDunLogin or the account entry points; each of them
 * first passes checkLoginAuthority. The callbacks the game registers are stored in single fields,
 * and the callbackXxx methods, called by requests and screens, forward results to them and then
 * open the next screen. The session token lives in the "xqhy_sp_login" preferences and in the
 * shared X-Token HTTP header. init copies the stored token into that header and creates the
 * security service, so getSMDeviceID returns null until init has run with the security module
 * enabled.
 */
package com.galravex.login

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log

import com.netease.nis.quicklogin.QuickLogin
import com.galravex.lib.GMSDKUtil
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.authentication.SDKServiceUtil
import com.galravex.lib.authentication.SecurityModuleInterface
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.HttpRequestHelper
import com.galravex.lib.util.GMToastUtils
import com.galravex.lib.util.ProxyUtils
import com.galravex.lib.util.StringFormatHelper
import com.galravex.lib.util.log.GMLogUtils
import com.galravex.login.bean.ChangePhoneBean
import com.galravex.login.bean.LogBean
import com.galravex.login.bean.LoginBean
import com.galravex.login.callback.IChangeCallback
import com.galravex.login.callback.IClickAccountLogOffCallback
import com.galravex.login.callback.IExitGameRequestLogOffCallback
import com.galravex.login.callback.IIdentificationCallback
import com.galravex.login.callback.ILoginCallback
import com.galravex.login.callback.ILogoutCallback
import com.galravex.login.callback.RefreshTokenCallback
import com.galravex.login.callback.VerificationCallback
import com.galravex.login.view.AccountActivity
import com.galravex.login.view.AccountLogOffActivity
import com.galravex.login.view.AutoLoginActivity
import com.galravex.login.view.MoreActivity
import com.galravex.login.view.PasswordLoginActivity
import com.galravex.login.view.RealNameActivity
import com.galravex.login.view.SetNewPasswordActivity
import com.galravex.login.view.VerifitionActivity

import kotlin.jvm.JvmStatic

import sdk.common.core.login.helper.ProcessRestarter
import login.popup.FloatBallWindow
import sdk.account.core.view.dialog.LogOffTipDialog
import sdk.account.core.request.LoginRequest
import sdk.account.core.request.GameIdUpdateRequest

/**
 * @Description:登录业务管理类
 *
 */
object SDKLoginManager {

    /**
     * 静默登录场景判断
     */
    var logOffCode = 0

    /**
     * 绑定手机号
     */
    var bind = 0

    /**
     * Log tag used by checkLoginAuthority and callbackLoginSuccess.
     */
    private const val TAG = "SDKLoginManager"


    /**
     * 是否是 996盒子登录
     */
    var isBox = false

    /**
     * 账户注销中
     */
    var accountLogOffing: Int? = 0

    /**
     * 注销账号回调
     */
    var clickAccountLogOffCallback: IClickAccountLogOffCallback? = null

    /**
     * 注销登录回调
     */
    var exitGameRequestLogOffCallback: IExitGameRequestLogOffCallback? = null

    /**
     * 登录回调
     */
    private var mLoginCallback: ILoginCallback? = null

    /**
     * 登出回调
     */
    private var mLogoutCallback: ILogoutCallback? = null

    /**
     * 修改绑定手机
     */
    private var mChangeCallback: IChangeCallback? = null

    /**
     * 刷新token
     */
    private var mRefreshTokenCallback: RefreshTokenCallback? = null

    /**
     * 验证码修改回调
     */
    private var mVerificationCallback: VerificationCallback? = null

    /**
     * 实名认证回调
     */
    private var mIdentificationCallback: IIdentificationCallback? = null

    /**
     * 网络错误
     */
    private const val NET_ERROR = "网络错误，请检查网络连接"

    var isPlaying = false

    /**
     * 易盾预取号结果
     */
    @JvmField
    internal var prefetchResult = false

    /**
     * 一键登录
     */
    var quickLogin: QuickLogin? = null

    /**
     * 一键登录密钥
     */
    var yidunkey: String? = null

    /**
     * 游戏剪切板赋值登录
     */
    var clipboardToken: String? = null

    /**
     * 人脸&活体识别appkey
     */
    private var aliAppKey = ""

    private var mLogList: List<LogBean> = ArrayList()


    /**
     * Held directly; checkAccountLogOff uses it only while the activity is neither destroyed nor
     * finishing.
     */
    internal var currentMoreActivity: MoreActivity? = null


    /**
     * 自动登录
     */
    @JvmStatic
    fun autoLogin(activity: Activity, gameId: String, channelId: String, callback: ILoginCallback) {
        // The call is written to the persistent log file and also to the SDK log stream.
        GMLogUtils.writeLog("call autoLogin")
        GMLogUtils.sdkLog("call autoLogin")
        //检查登录权限
        if (!checkLoginAuthority(activity)) {
            // On failure only a toast is shown, and the game's callback is never invoked.
            return
        }
        // channelId must equal the configured HttpConstant.SDK_CHANNEL_ID; on a mismatch
        // loginDefeat gets LOGIN_PARAMS_ERROR and no global state changes.
        if (HttpConstant.SDK_CHANNEL_ID != channelId) {
            callback.loginDefeat(LoginConstants.LOGIN_PARAMS_ERROR_CODE, LoginConstants.LOGIN_PARAMS_ERROR_MSG)
            Log.d("SDKConfigure", LoginConstants.LOGIN_PARAMS_ERROR_MSG)
            return
        }
        // From here on, the game id is global and every later request uses it.
        HttpConstant.SDK_GAME_ID = gameId
        HttpConstant.SDK_CHANNEL_ID = channelId
        //自动登录996盒子
        if (autoLoginBy996Box(activity, callback)) {

        } else {
            Log.d("GameSdkManager", "自动登录")
            // Reached when the app is not the 996 box or the clipboard held no text.
            checkToken(activity, callback)//自动登录
        }
    }

    /**
     * 自动登录996盒子
     */
    private fun autoLoginBy996Box(activity: Activity, callback: ILoginCallback): Boolean {
        // Only the 996 box puts a session token on the clipboard; elsewhere it holds the user's text.
        if (SDKConstant.accessAppInfo?.is996Box() != true) return false
        // Stays false when the clipboard is empty, so autoLogin falls back to checkToken itself.
        var result = false
        //获取剪切板数据并且赋值token
        val clipboard = SDKContextHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read; a missing clip or a null text both become "".
        val item = clipboard.primaryClip?.getItemAt(0)
        val data = if (item?.text != null) {
            "" + item.text
        } else {
            ""
        }
        if (data == null || data.isEmpty() || data == "") {
            Log.d("GameSDKConstant", "false")
        } else {
            Log.d("GameSDKConstant", "true")
            // Once set, isBox stays true for the rest of the process, and isBoxLogin reports it.
            isBox = true
            //拿到token值直接进行自动登录
            val tmpToken = StringFormatHelper.compliantHeaderValue(data)
            val sharedPreferences = SDKContextHolder.getContext().getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            // The token is saved and added as the header before checkToken starts
            // AutoLoginActivity, so requests from that screen already carry it; commit writes
            // synchronously.
            edit.putString("X-Token", tmpToken)
            HttpRequestHelper.addHeader("X-Token", tmpToken)
            edit.commit()

            // Keeps the cleaned token for other code to read.
            clipboardToken = tmpToken
            // checkToken runs the authority check again before it opens AutoLoginActivity.
            checkToken(activity, callback)//自动登录
            //剪切板清除
            try {
                (SDKContextHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("data", ""))
            } catch (e: Exception) {

            }
            // Returning true stops autoLogin from calling checkToken a second time, so
            // AutoLoginActivity is started only once.
            result = true
        }
        return result
    }

    /**
     * 校验登录权限后打开自动登录页
     */
    private fun checkToken(activity: Activity, callback: ILoginCallback) {
        //检查登录权限
        if (!checkLoginAuthority(activity)) {
            return
        }
        mLoginCallback = callback
        // The callback is stored before the screen opens, so callbackLoginSuccess and
        // callbackLoginDefeat can reach it.
        activity.startActivity(Intent(activity, AutoLoginActivity::class.java))
    }

    /**
     * 易盾登录时弹出账号注销提示
     */
    internal fun showLogOffDialogForYiDun(activity: Activity, msgStr: String) {
        val dialog = LogOffTipDialog(activity)
        // LogOffDialogListener receives the user's choice in the dialog and is bound to the same
        // activity.
        dialog.listener = LogOffDialogListener(activity)
        dialog.showMessage(msgStr)
    }

    fun getLogList() = mLogList

    /**
     * Holds bind_phone from the last successful login, and 0 before any login.
     */
    fun getBindPhone() = bind

    /**
     * 使用登录密钥功能
     * @param activity Activity
     * @param key String
     */
    fun yiDunLogin(activity: Activity, key: String) {
        // The check uses HttpConstant.YIDUN_KEY, but QuickLogin is built with the key parameter;
        // an empty YIDUN_KEY goes straight to password login.
        if (HttpConstant.YIDUN_KEY != "") {
            Log.d("SDKLoginManager", "执行易盾初始化")
            quickLogin = QuickLogin.getInstance(SDKContextHolder.getContext(), key)
            // Debug mode is turned on for every instance created here.
            quickLogin?.setDebugMode(true)
            quickLogin?.setUnifyUiConfig(ProcessRestarter.getUnifyUiConfig(SDKContextHolder.getContext()))
            // The Int argument selects the private overload, with isCancel set to 0.
            yiDunLogin(activity, 0)
        } else {
            val intent = Intent(activity, PasswordLoginActivity::class.java)
            activity.startActivity(intent)
        }
    }


    /**
     * 易盾一键登录校验
     */
    private fun yiDunLogin(activity: Activity, isCancel: Int) {
        //检查登录权限
        if (!checkLoginAuthority(activity)) {
            return
        }
        // YiDunPrefetchCallback gets the prefetch outcome; if quickLogin is null, nothing happens
        // and no screen opens.
        quickLogin?.prefetchMobileNumber(YiDunPrefetchCallback(isCancel, activity))
    }

    /**
     * 获取smdeviceid
     * @return smdeviceid
     */
    internal fun getSMDeviceID(): String? {
        // Null unless init ran with GMSDKUtil.USE_SECURITY_MODULE enabled.
        return securityService?.getSMDeviceId()
    }


    /**
     * 获取账号登录接口
     */
    fun login(activity: Activity, gameId: String, channelId: String, callback: ILoginCallback) {
        GMLogUtils.writeLog("call login")
        GMLogUtils.sdkLog("call login")
        //检查登录权限
        if (!checkLoginAuthority(activity)) {
            return
        }
        if (HttpConstant.SDK_CHANNEL_ID != channelId) {
            callback.loginDefeat(LoginConstants.LOGIN_PARAMS_ERROR_CODE, LoginConstants.LOGIN_PARAMS_ERROR_MSG)
            Log.d("SDKConfigure", LoginConstants.LOGIN_PARAMS_ERROR_MSG)
            return
        }
        HttpConstant.SDK_GAME_ID = gameId
        HttpConstant.SDK_CHANNEL_ID = channelId
        // The callback is stored before the request is sent; LoginResponseCallback handles the
        // reply for this activity.
        mLoginCallback = callback
        val request = LoginRequest()
        request.setCallBack(LoginResponseCallback(activity))
        request.sendPostRequest()
    }

    /**
     * 檢查登陸權限
     */
    private fun checkLoginAuthority(activity: Activity): Boolean {
        var checkPass = true
        // Only USE_LOGIN == 1 passes, and every other value shows the network-error toast and
        // fails.
        if (LoginConstants.USE_LOGIN != 1) {
            GMToastUtils.show(SDKLoginManager.NET_ERROR)
            Log.e(TAG, "暂无登录使用权限")
            checkPass = false
        }
        return checkPass
    }

    /**
     * 更新游戏id并上报
     */
    fun updateGameId(gameId: String) {
        // The global is set first so that the game_id parameter below carries the new value.
        HttpConstant.SDK_GAME_ID = gameId

        val request = GameIdUpdateRequest()
        request.setCallBack(UpdateGameIdCallback())
        val paramMap = mutableMapOf<String, String>()
        // Reads uid and username from the login preferences, defaulting to ""; user_nickname
        // reuses the username key.
        paramMap.put("user_id",
                SDKContextHolder.getContext()
                        .getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE)
                        .getString("xqhy_uid", "")!!)
        paramMap.put("user_account",
                SDKContextHolder.getContext()
                        .getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE)
                        .getString("username", "")!!)
        paramMap.put("user_nickname",
                SDKContextHolder.getContext()
                        .getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE)
                        .getString("username", "")!!)
        paramMap.put("game_id", HttpConstant.SDK_GAME_ID)
        paramMap.put("promote_id", HttpConstant.SDK_PROMOTE_ID)
        request.sendPostRequest(paramMap)
    }

    /**
     * 临时 授权码(设置新密码)
     */
    fun callbackSetSuccess(code: Int, tmpToken: String) {
        // The verification callback is told first, then SetNewPasswordActivity opens with tmpToken
        // as an extra.
        mVerificationCallback?.verificationSuccess(code)
        SDKContextHolder.getContext().startActivity(
                Intent(SDKContextHolder.getContext(), SetNewPasswordActivity::class.java)
                        .putExtra("tmpToken", tmpToken)
        )
    }

    /**
     * 登录成功
     * @param data
     */
    fun callbackLoginSuccess(data: LoginBean) {
        /**
         *  保存注册状态
         */
        if (data.isReigster == 1 || data.is_first_login == true) {
            // Either isReigster == 1 or is_first_login == true marks the session as a
            // registration; logout resets the flag.
            HttpConstant.SDK_IS_REGISTER = true
        }
        // user_cancel is stored as it is and may be null, since the field is Int?.
        SDKLoginManager.accountLogOffing = data.user_cancel
        Log.d("SDKConfigure", "SDKLoginManager.isBox：$isBox")
        // The login flag is set before the game's callback runs, so the callback already sees a
        // logged-in state.
        LoginConstants.setLogin(true)
        mLoginCallback?.loginSuccess(data)
        // bind_phone must be non-null here; the !! assertion throws otherwise.
        bind = data.bind_phone!!
        Log.d(TAG, "callbackLoginSuccess: " + data.is_first_login)

        //注册上报
        if (data.is_first_login == true) {
            // The first-login branch only writes a log line.
            Log.d("ZXSKConfig", "__register")

        }

        // An ageStatus of 0 opens RealNameActivity with the login data; FLAG_ACTIVITY_NEW_TASK is
        // needed because the start uses a non-Activity context. The bind-phone and auto-login
        // steps are skipped in this branch.
        if (data.ageStatus == 0) {
            GMToastUtils.show(SDKContextHolder.getContext().getString(ProxyUtils.getString(SDKContextHolder.getContext(), "your_is_not_real_name")))
            SDKContextHolder.getContext().startActivity(Intent(SDKContextHolder.getContext(), RealNameActivity::class.java)
                    .putExtra("data", data)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } else {
            //根据绑定状态判断
            if (data.bind_phone == 1) {
                // String?.equals treats null as unequal, so bind_phone 1 with mobile "" shows the
                // bind prompt, while a null or non-empty mobile does not.
                if (data.mobile.equals("")) {
                    ProcessRestarter.showBindPhone(SDKContextHolder.getContext())
                }
            }
            //开启自动登陆
            ProcessRestarter.autoLogin(SDKContextHolder.getContext(),
                    SDKContextHolder.getContext().getSharedPreferences("sp_account", Context.MODE_PRIVATE)
                            .getString("password", "")!!,
                    SDKContextHolder.getContext().getSharedPreferences("sp_account", Context.MODE_PRIVATE)
                            .getString("account", "")!!
            )
        }
    }


    /**
     * 登录失败
     * @param code
     * @param msg
     */
    fun callbackLoginDefeat(code: Int, msg: String) {
        // Does nothing if no login callback is registered.
        mLoginCallback?.loginDefeat(code, msg)
    }

    fun callbackIdentificationSuccess(ageStatus: Int) {
        mIdentificationCallback?.identificationSuccess(ageStatus)
    }

    /**
     * 游戏账号
     */
    fun gameAccount(activity: Activity) {
        //检查登录权限
        if (!checkLoginAuthority(activity)) {
            return
        }
        activity.startActivity(Intent(activity, AccountActivity::class.java))
    }

    /**
     * 验证码修改手机号绑定成功
     */
    fun callbackChangeSuccess(data: ChangePhoneBean) {
        // The game callback runs first; then only the non-null uid and username are saved, and
        // VerifitionActivity opens with the new mobile.
        mChangeCallback?.changeSuccess(data)
        //信息修改
        data.uid?.let {//用户ID
            SDKContextHolder.getContext()
                    .getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE)
                    .edit().apply {
                        putString("xqhy_uid", it)
                        commit()
                    }
        }
        data.username?.let {//用户账号
            SDKContextHolder.getContext()
                    .getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE)
                    .edit().apply {
                        putString("username", it)
                        commit()
                    }
        }
        val intent = Intent(SDKContextHolder.getContext(), VerifitionActivity::class.java)
        intent.putExtra("mobile", data.mobile)
        SDKContextHolder.getContext().startActivity(intent)
    }

    /**
     * 验证码修改绑定失败
     */
    fun callbackChangeError(code: Int, msg: String) {
        mChangeCallback?.changeError(code, msg)
        // These two codes get their own toasts; any other code only reaches the callback.
        if (20001 == code) {
            GMToastUtils.show("用户不存在")
        } else if (20031 == code) {
            GMToastUtils.show("当前账户未绑定手机号，请联系客服")
        }


    }


    /**
     * 设置登出回调
     */
    fun addLogoutCallback(callback: ILogoutCallback) {
        // A single slot, so each call replaces the previous callback, as every setter below does.
        mLogoutCallback = callback
    }

    /**
     * token值过期回调
     */
    fun refreshToken(callback: RefreshTokenCallback) {
        mRefreshTokenCallback = callback
    }

    /**
     * 获取token刷新回调
     */
    fun getRefreshTokenCallback() = mRefreshTokenCallback

    /**
     * 打开实名认证
     */
    fun openIdentification(activity: Activity) {
        // Unlike gameAccount, this entry skips checkLoginAuthority.
        activity.startActivity(Intent(activity, RealNameActivity::class.java))
    }


    /**
     * 登出
     */
    fun logout() {
        // Clears every key in "xqhy_sp_login", including X-Token, uid and username; "sp_account"
        // is left untouched.
        SDKContextHolder.getContext().getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE)
                .edit().apply {
                    clear()
                    commit()
                }
        // Requests sent after logout no longer carry the token header.
        HttpRequestHelper.removeHeader("X-Token")

        // Login and register flags are reset before the logout callback, so it sees a logged-out
        // state.
        LoginConstants.setLogin(false)
        HttpConstant.SDK_IS_REGISTER = false
        mLogoutCallback?.logout()
        FloatBallWindow.getInstance().isShowing()
        // The floating ball is released, then every activity tracked by BaseActivity is closed.
        FloatBallWindow.getInstance().release()
        BaseActivity.clearAllActivity()


    }


    fun setIdentificationCallback(callback: IIdentificationCallback) {
        mIdentificationCallback = callback
    }

    fun setChangeCallback(callback: IChangeCallback) {
        mChangeCallback = callback
    }

    fun setVerificationCallback(callback: VerificationCallback) {
        mVerificationCallback = callback
    }

    /**
     * Assigned only in init.
     */
    private var securityService: SecurityModuleInterface? = null

    fun init(context: Context) {

        val sharedPreferences = SDKContextHolder.getContext().getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE)
        // A missing token reads as "", so the header is always added; the default keeps the !!
        // assertion from failing.
        val token = sharedPreferences.getString("X-Token", "")
        HttpRequestHelper.addHeader("X-Token", token!!)

        // The security service is obtained and initialised only when the security module is
        // enabled.
        if (GMSDKUtil.USE_SECURITY_MODULE) {
            securityService = SDKServiceUtil.getSecurityService()
            securityService?.securityModuleInit(context)
        }
    }

    /**
     * 开启账号注销
     */
    fun startAccountLogOff(activity: Activity) {

        //检查登录权限
        if (!checkLoginAuthority(activity)) {
            return
        }
        activity.startActivity(Intent(activity, AccountLogOffActivity::class.java))
    }


    /**
     * 账户注销
     */
    fun checkAccountLogOff() {
        currentMoreActivity?.let {
            // Skips the call when the stored activity is finishing or already destroyed, so a
            // closed screen is never driven.
            if (!it.isDestroyed && !it.isFinishing)
                currentMoreActivity?.checkAccountLogOff()
        }

    }

    /**
     * 是否是996盒子登录
     */
    fun isBoxLogin(): Boolean {
        // Logs the flag and then returns it.
        Log.d("isBoxLogin", "isBoxLogin:" + isBox)
        return isBox
    }


}
