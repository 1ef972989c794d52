/*
 * Shows a draggable floating ball as a PopupWindow over the current activity's decor view, with an
 * unread-count badge and a slide-out tips bubble beside it, and sends display and click events
 * through SDKCloudPhoneManager. Touches on the ball drive most of it: a press cancels the pending
 * auto-collapse and expands a collapsed ball, a drag moves the window in place through
 * updatePosition, and a release either opens the cloud phone window as a tap or snaps the ball to
 * the nearest side edge. A main-looper Handler message armed by sendMessage later slides the ball
 * mostly off the edge, then shrinks and fades it, and mFloatPopDismissed records whether it is in
 * that collapsed state. The instance, the current activity and the child popups live in companion
 * fields: getInstance creates the popup once and release clears it. show must run after
 * construction to apply the login configuration and put the window on screen.
 */
package com.galravex.cloudphone.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.galravex.cloudphone.R
import com.galravex.cloudphone.SDKCloudPhoneManager
import com.galravex.cloudphone.callback.CloudExitGuideCallback
import com.galravex.cloudphone.util.CloudPhoneUrlConstant
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.util.GMToastUtils

import java.util.HashMap

import com.galravex.lib.util.deviceutils.GMSizeUtils as DimensionUtil

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.cloudphone.request.ClickHoverBallRequest
import app.cloudphone.support.AppNameCache
import app.cloudphone.support.Logger
import app.cloudphone.support.SdkSession

/**
 * Being a View.OnClickListener matters only for the tips text and its close icon; taps on the ball
 * itself are detected in the touch listener, which consumes the ball's touch events.
 */
class CloudPhoneFloatPopup(activity: Activity?) : PopupWindow(), View.OnClickListener {
    /**
     * Root of the inflated layout that holds the ball and the tips bubble; its width grows while
     * the bubble is visible, and it decides how far from the right edge the expanded popup sits.
     */
    private lateinit var rootLayout: RelativeLayout

    /**
     * 悬浮球ImageView
     */
    private lateinit var mIvFloatIcon: ImageView

    /**
     * 消息条数View
     */
    private lateinit var msgSizeTv: TextView

    /**
     * 浮窗弹出时长
     */
    private var mFloatPopDismissTime = 3000

    /**
     * 浮窗自动缩小动画时间
     */
    private val mAnimationTime = 200

    /**
     * 屏幕宽高
     */
    private val mScreenWidth: Int
    /**
     * Height comes from display metrics, while width comes from the window's visible display
     * frame; both bound dragging and set the edge targets of the slide animations.
     */
    private val mScreenHeight: Int

    /**
     * Window Y in pixels, kept in step by updatePosition; the value of 80 set in init is replaced
     * by setInitialFloatPosition when show runs.
     */
    private var mShowY: Int = 0

    /**
     * 浮窗X
     */
    private var mShowX: Int = 0
    private var mSafeAreaHeight: Int = 0
    private var mDeviceRotation = 0
    /**
     * 菜单是否显示
     */
    private var menuIsShowing = false
    private val mTouchSlop: Int
    /**
     * When true, the next timed collapse also hides the tips bubble and resets this flag to false;
     * showTipsView sets it from its followFloatDismiss argument.
     */
    private var isFollowFloatDismiss = true

    /**
     * 所有悬浮球显示标志
     */
    private var isShowAllFloatIcon = false
    /**
     * Bubble beside the ball; its visibility decides whether click reports carry the tip text and
     * how wide rootLayout is.
     */
    private var tipsLayout: RelativeLayout? = null
    private var tipsTv: TextView? = null
    private var closeTipIv: ImageView? = null
    @JvmField
    var tipConfig: TipConfig? = null

    /**
     * Receives each new position from updatePosition together with the side the ball is on, and is
     * told to hide its tip whenever a child window opens.
     */
    private lateinit var tipManager: TipManager

    /**
     * true表示悬浮球隐藏,false表示显示所有
     */
    private var mFloatPopDismissed = false
    /**
     * True while an expand animation runs; a tap released during that time does not open the menu
     * directly, and the end of displayAll opens it instead.
     */
    private var mShowAnimationExecuting = false
    private var mAnimationExecuting = false
    /**
     * Supplies the icon size, start side, height fraction, alphas, scales and the visible share of
     * the collapsed ball; show replaces it from the login result's float config when one is
     * present.
     */
    @JvmField
    var floatConfig: FloatConfig = FloatConfig()

    init {
        // A null activity falls back to the SDK context cast to Activity, and that context also
        // becomes the companion currentActivity.
        var activity = activity
        if (activity == null) {
            currentActivity = SDKContextHolder.getContext() as Activity
            activity = SDKContextHolder.getContext() as Activity
        }
        // TipManager and getScreenWidthX read the companion currentActivity rather than the
        // argument, so it has to be set before construction, as getInstance does.
        tipManager = TipManager(currentActivity)
        mScreenHeight = activity.resources.displayMetrics.heightPixels
        mScreenWidth = getScreenWidthX()
        // Inflated without a parent; the popup window itself supplies the WRAP_CONTENT size set
        // below.
        val view = LayoutInflater.from(activity).inflate(R.layout.cp_pop_sdk_float, null)
        rootLayout = view.findViewById<RelativeLayout>(R.id.rootLayout)
        mIvFloatIcon = view.findViewById<ImageView>(R.id.floatIv)
        mIvFloatIcon.setOnClickListener(this)
        msgSizeTv = view.findViewById<TextView>(R.id.msgSizeTv)
        tipsLayout = view.findViewById<RelativeLayout>(R.id.tipsLayout)
        tipsTv = view.findViewById<TextView>(R.id.tipsTv)
        tipsTv!!.setOnClickListener(this)
        closeTipIv = view.findViewById<ImageView>(R.id.closeTipIv)
        closeTipIv!!.setOnClickListener(this)
        contentView = view
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Not focusable, so key input stays with the activity underneath.
        isFocusable = false
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = false
        // Clipping is off so the window may be placed partly beyond the screen, which displayHalf
        // needs for its negative-left and past-right X targets.
        isClippingEnabled=false
        mShowY = 80
        // The touch slop is used as the drag threshold: moves smaller than this on both axes are
        // treated as part of a tap.
        mTouchSlop = ViewConfiguration.get(activity).scaledTouchSlop
        setListener()
        hideMenu()
    }

    /**
     * Width of the activity window's visible display frame, read through the decor view; it needs
     * currentActivity to be set.
     */
    private fun getScreenWidthX(): Int {
        val decorView = currentActivity!!.window.decorView
        val rect = Rect()
        decorView.getWindowVisibleDisplayFrame(rect)
        return rect.width()
    }

    private fun setListener() {
        Logger.d(TAG, "mFloatIconSize=$mFloatIconSize")
        // Posted so the width is read after the first layout; this overwrites the shared companion
        // size, which setFloatIconSize also writes.
        mIvFloatIcon.post {
            mFloatIconSize = mIvFloatIcon.width
            Logger.d(TAG, "mFloatIconSize=-2-$mFloatIconSize")
        }
        // Per-gesture state: the down point for the slop test, the last processed point for
        // incremental moves, whether this press closed an open menu so the release does not reopen
        // it, and whether the press turned into a drag.
        mIvFloatIcon.setOnTouchListener(object : View.OnTouchListener {
            private var lastX = 0f
            private var lastY = 0f
            private var downX = 0f
            private var downY = 0f
            private var nextX = 0
            private var nextY = 0
            private var menuClosedOnTouch = false
            private var hasMoved = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val rawX = event.rawX
                val rawY = event.rawY
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Logger.e(TAG, "action:ACTION_DOWN")
                        downX = event.rawX
                        downY = event.rawY
                        lastX = event.rawX
                        lastY = event.rawY
                        menuClosedOnTouch = false
                        mClickEvent = false
                        hasMoved = false
                        // Cancels the pending auto-collapse so the ball cannot shrink under the
                        // finger; the release handling or displayAll's end listener arms it again.
                        removeAllMessages()
                        // A collapsed ball is expanded first; if the finger lifts without dragging
                        // before the 200 ms expansion ends, displayAll's end listener sees
                        // mClickEvent and opens the menu.
                        if (mFloatPopDismissed) {
                            displayAll()
                        } else {
                            if (menuIsShowing) {
                                menuClosedOnTouch = true
                                hideMenu()
                            }
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val moveX = rawX - downX
                        val moveY = rawY - downY
                        // The slop test measures from the down point, but lastX and lastY follow
                        // each swallowed event, so the first real drag step applies only the
                        // movement since the previous event. With a slop of 8 px and X events at
                        // +5 and then +12 px, the first is swallowed with lastX at +5, and the
                        // second moves the window by 7 px, not 12.
                        if (Math.abs(moveX) < mTouchSlop &&
                            Math.abs(moveY) < mTouchSlop
                        ) {
                            // 未超过 touchSlop，吞手势、下次仍用首点算位移
                            lastX = rawX
                            lastY = rawY
                            return true
                        }
                        // dx and dy come from the previous event and are added to mShowX and
                        // mShowY, so the window follows the finger step by step rather than from
                        // the down point.
                        val dx = rawX - lastX
                        val dy = rawY - lastY
                        lastX = rawX
                        lastY = rawY
                        hasMoved = true
                        // 拖动时不 dismiss，保持窗口，position 在 mShow 上直接 update，无整窗重建
                        nextX = clamp(
                            (mShowX + dx).toInt(),
                            0,
                            mScreenWidth - v.width
                        )
                        // Both axes are clamped using the icon view's size, not the whole layout;
                        // with a 1080 px wide screen and a 150 px icon, mShowX 920 plus dx 30
                        // gives 950, which is clamped to 930.
                        nextY = clamp(
                            (mShowY + dy).toInt(),
                            0,
                            mScreenHeight - v.height
                        )
                        updatePosition(nextX, nextY)
                    }

                    MotionEvent.ACTION_UP -> {
                        Logger.e(TAG, "action:ACTION_UP:$rawX,$rawY")
                        // A press that never left the slop counts as a tap; mClickEvent is also
                        // read by displayAll's end listener, which may still be pending.
                        if (!hasMoved) {
                            mClickEvent = true
                        }
                        if (mClickEvent) {
                            clickPopReport("悬浮球")
                            clickHoverBall()
                            // The menu opens only if this press did not just close it and no
                            // expansion is running; during an expansion, displayAll opens it when
                            // its animation ends. A tap that closed the menu only re-arms the
                            // collapse.
                            if (!menuClosedOnTouch && !mShowAnimationExecuting) {
                                showMenu()
                                sendMessage()
                            }
                            if (menuClosedOnTouch) {
                                sendMessage()
                            }
                        } else {
                            if (rawX < mScreenWidth / 2) {
                                nextX = 0
                            } else {
                                nextX = mScreenWidth - v.width
                            }
                            Logger.d(
                                TAG,
                                "leftH-" + getLeftSafeInset() + "-RH-" + getRightSafeInset()
                            )
                            // snapToEdge picks the side from the icon's center rather than from
                            // the release point, animates there and then collapses through
                            // displayHalf; sendMessage still arms the timed collapse as well.
                            snapToEdge()
                            sendMessage()
                        }
                    }

                    // Closes an open menu and re-arms the collapse; when the menu is closed the
                    // event changes nothing.
                    MotionEvent.ACTION_OUTSIDE -> {
                        Logger.d(TAG, "ACTION_OUTSIDE")
                        if (menuIsShowing) {
                            menuClosedOnTouch = true
                            hideMenu()
                            sendMessage()
                        }
                    }

                    else -> {}
                }
                // Returning true consumes the touch, so the view's own click handling does not run
                // for these touches.
                return true
            }
        })
    }

    /**
     * 获取应用名称，获取失败时为“未知”
     */
    private fun getGameName(context: Context): String {
        // The label is cached in AppNameCache; a failed lookup or an empty label stores "未知", so
        // later calls return that cached value without retrying.
        if (!TextUtils.isEmpty(AppNameCache.appName)) {
            return AppNameCache.appName!!
        }
        try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
            AppNameCache.appName = packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (TextUtils.isEmpty(AppNameCache.appName)) {
                AppNameCache.appName = "未知"
            }
        }
        return AppNameCache.appName!!
    }


    /**
     * 浮窗点击上报
     *
     * @param buttonName
     */
    private fun clickPopReport(buttonName: String) {
        // Skipped when there is no login result or no session activity; the pay label defaults to
        // "-1" when the online-time data is missing.
        val loginResult = SdkSession.loginResult
        val context = SdkSession.activity
        if (loginResult == null || context == null) {
            return
        }
        val map: MutableMap<String, String?> = HashMap()
        map["user_id"] = SDKCloudPhoneManager.getUnknownStr(loginResult.uid)
        map["user_name"] = SDKCloudPhoneManager.getUnknownStr(loginResult.username)
        map["cloud_appid"] = SDKCloudPhoneManager.getUnknownStr(SdkSession.appId)
        map["role_game_name"] = getGameName(context)
        map["role_game_id"] = SDKCloudPhoneManager.getUnknownStr(SdkSession.gameId)
        map["source_platform"] = "cloudPhoneSDK"
        map["page_name"] = "sdk游戏页面"
        map["button_name"] = buttonName
        map["user_pay_label"] = SdkSession.onlineTimeBean?.payTag ?: "-1"
        map["sdk_client_version"] = "3.0.5"
        // isShown is true only when the bubble and all its ancestors are visible and attached, so
        // tips_copywriting is sent only for clicks made while the bubble is on screen.
        if (tipsLayout?.isShown==true){
            Logger.d(TAG, "tips_copywriting")
            map["tips_copywriting"] = SDKCloudPhoneManager.getUnknownStr(SdkSession.floatText)
        }
        SDKCloudPhoneManager.eventDataReport("c_game_page_button_click", map)
    }

    /**
     * 点击
     */
    private var mClickEvent = false
    private fun floatPopConfigShow(): Boolean {
        // Only a session value of exactly "1" hides the ball; any other value, null included,
        // allows it.
        if ("1" == SdkSession.hideFloatPop) {
            Logger.d("SDKCloudPhone", "CloudPhoneSDKConstant hideFloatPop=1")
            return false
        }
        return true
    }

    /**
     * 悬浮窗显示
     */
    private fun showPopReport() {
        val loginResult = SdkSession.loginResult
        val context = SdkSession.activity
        if (loginResult == null || context == null) {
            return
        }
        val map: MutableMap<String, String?> = HashMap()
        map["user_id"] = SDKCloudPhoneManager.getUnknownStr(loginResult.uid)
        map["user_name"] = SDKCloudPhoneManager.getUnknownStr(loginResult.username)
        map["cloud_appid"] = SDKCloudPhoneManager.getUnknownStr(SdkSession.appId)
        map["role_game_id"] = SDKCloudPhoneManager.getUnknownStr(SdkSession.gameId)
        map["role_game_name"] = getGameName(context)
        map["source_platform"] = "cloudPhoneSDK"
        map["display_condition"] = SDKCloudPhoneManager.sdkIconShowReportDesc
        // is_first is "是" only while the flag is still absent or true in these preferences; commit
        // writes false synchronously, so later reports send "否".
        val preferences = context.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE)
        if (preferences.getBoolean("KEY_SDK_FIRST_SHOW", true)) {
            map["is_first"] = "是"
            val editor = preferences.edit()
            editor.putBoolean("KEY_SDK_FIRST_SHOW", false)
            editor.commit()
        } else {
            map["is_first"] = "否"
        }
        map["user_pay_label"] = SdkSession.onlineTimeBean?.payTag ?: "-1"
        map["sdk_client_version"] = "3.0.5"
        Logger.d(TAG, "showPopReport==" + map.toString())
        SDKCloudPhoneManager.eventDataReport("c_hoverball_display", map)
    }

    /**
     * 有未读消息的红点显示上报
     */
    private fun showUnReadMsgReport() {
        val loginResult = SdkSession.loginResult
        val context = SdkSession.activity
        if (loginResult == null || context == null) {
            return
        }
        val map: MutableMap<String, String?> = HashMap()
        map["user_id"] = SDKCloudPhoneManager.getUnknownStr(loginResult.uid)
        map["user_name"] = SDKCloudPhoneManager.getUnknownStr(loginResult.username)
        map["cloud_appid"] = SDKCloudPhoneManager.getUnknownStr(SdkSession.appId)
        map["role_game_id"] = SDKCloudPhoneManager.getUnknownStr(SdkSession.gameId)
        map["role_game_name"] = getGameName(context)
        map["source_platform"] = "cloudPhoneSDK"
        map["sdk_client_version"] = "3.0.5"
        SDKCloudPhoneManager.eventDataReport("c_redpoint_display", map)
    }

    /**
     * 提示框显示上报
     *
     * @param tipsCopywriting 提示文案
     */
    private fun showTipsReport(tipsCopywriting: String?) {
        val loginResult = SdkSession.loginResult
        val context = SdkSession.activity
        if (loginResult == null || context == null) {
            return
        }
        val map: MutableMap<String, String?> = HashMap()
        map["user_id"] = SDKCloudPhoneManager.getUnknownStr(loginResult.uid)
        map["user_name"] = SDKCloudPhoneManager.getUnknownStr(loginResult.username)
        map["cloud_appid"] = SDKCloudPhoneManager.getUnknownStr(SdkSession.appId)
        map["role_game_name"] = getGameName(context)
        map["role_game_id"] = SDKCloudPhoneManager.getUnknownStr(SdkSession.gameId)
        map["source_platform"] = "cloudPhoneSDK"
        map["user_pay_label"] = SdkSession.onlineTimeBean?.payTag ?: "-1"
        map["sdk_client_version"] = "3.0.5"
        map["tips_copywriting"] = SDKCloudPhoneManager.getUnknownStr(tipsCopywriting)
        SDKCloudPhoneManager.eventDataReport("c_tipsbox_display", map)
    }

    /**
     * 悬浮球点击
     */
    private fun clickHoverBall() {
        // The request is posted with an empty parameter map.
        val params: MutableMap<String, Any?> = HashMap()
        // 创建请求对象
        val request = ClickHoverBallRequest()
        request.sendPostRequest(params)
    }

    /**
     * 吸边
     */
    private fun snapToEdge() {
        // The side is chosen from the icon's center, but the right-hand target uses the whole
        // layout's width. With a 1080 px screen, a 150 px icon and mShowX 500, the center 575 is
        // past 540, so the window animates to 1080 minus the layout width.
        val centerX = mShowX + mFloatIconSize / 2
        val startX = mShowX // 当前X
        val endX = if (centerX < mScreenWidth / 2) 0 else mScreenWidth - rootLayout.width
        val animator = ValueAnimator.ofInt(startX, endX)
        animator.duration = 200
        animator.addUpdateListener { animation ->
            updatePosition(
                (animation.animatedValue as Int), mShowY
            )
        }
        animator.start()
        // When the snap finishes, displayHalf collapses the ball at that edge.
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                displayHalf()
            }
        })
    }

    /**
     * 在指定位置重新显示浮窗
     *
     * @param isLeft true 按左上角对齐，false 按右上角对齐
     */
    fun changeLocation(isLeft: Boolean, x: Int, y: Int) {
        // The window is dismissed and shown again at the new offsets; with Gravity.RIGHT,
        // PopupWindow measures x from the right edge. Any exception is printed and swallowed.
        Logger.d(TAG, "changeLocation--" + isLeft + "-x-" + x + "-y-" + y)
        try {
            mShowX = x
            mShowY = y
            val contentView: View = currentActivity!!.window.decorView
            if (isLeft) {
                this.dismiss()
                this.showAtLocation(contentView, Gravity.LEFT or Gravity.TOP, x, y)
            } else {
                this.dismiss()
                this.showAtLocation(contentView, Gravity.RIGHT or Gravity.TOP, x, y)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 隐藏消息数量
     */
    fun hideUnReadMsgView() {
        msgSizeTv.visibility = View.GONE
    }

    /**
     * 显示浮窗
     */
    fun show() {
        try {
            // Returns early when the popup is already showing, when there is no live activity, or
            // when the session hides the ball.
            if (isShowing) {
                return
            }
            if (currentActivity == null || currentActivity!!.isFinishing || currentActivity!!.isDestroyed) {
                Logger.e("SDKCloudPhone", "currentActivity ..  return");
                return
            }
            if (!floatPopConfigShow()) {
                return
            }
            val loginResult = SdkSession.loginResult
            // Without a login result, the badge, the icon and floatConfig keep their previous or
            // default values.
            if (null != loginResult) {
                CloudPhoneUrlConstant.h5Url = loginResult.h5Url
                val unreadMsgNum = loginResult.unreadMsgNum
                if (null != unreadMsgNum && 0 < unreadMsgNum) {
                    msgSizeTv.visibility = View.VISIBLE
                    msgSizeTv.text = "" + unreadMsgNum
                    // 上报
                    showUnReadMsgReport()
                }
                // floatConfig is replaced only when the login result carries one; an empty icon
                // URL or a missing config falls back to the bundled logo, which is also Glide's
                // placeholder.
                val float = loginResult.floatConfig
                if (float != null) {
                    this.floatConfig = FloatConfig.fromBean(float)
                    val iconUrl = float.iconUrl
                    if (!TextUtils.isEmpty(iconUrl)) {
                        val options = RequestOptions().placeholder(R.mipmap.cp_sdk_logo)
                        Glide.with(currentActivity!!.applicationContext).load(iconUrl)
                            .apply(options).into(mIvFloatIcon)
                    } else {
                        mIvFloatIcon.setImageResource(R.mipmap.cp_sdk_logo)
                    }
                } else {
                    mIvFloatIcon.setImageResource(R.mipmap.cp_sdk_logo)
                }
            }
            // Size is set before the position because setInitialFloatPosition subtracts
            // mFloatIconSize from the screen extent.
            setFloatIconSize(floatConfig.size)
            setInitialFloatPosition(floatConfig.isLeft, floatConfig.position)
            val contentView = currentActivity!!.window.decorView
            // Posted to the decor view's queue, so the window is shown on a later main-thread
            // pass, once that view is attached. showTipsView runs inside, after showAtLocation,
            // because it returns early while the popup is not showing.
            contentView.post {
                Logger.d(TAG, "kkkkk--$mShowX")
                mFloatPopDismissed = false
                // mFloatPopDismissed is reset here because the popup starts fully expanded at the
                // highlight alpha.
                getContentView().alpha = floatConfig.highlightAlpha
                try {
                    showAtLocation(contentView, Gravity.NO_GRAVITY, mShowX, mShowY)
                    // An empty text makes showTipsView use the session float text.
                    showTipsView("",false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                isShowAllFloatIcon = true
                // Starts the first auto-collapse countdown.
                sendMessage()
            }

            // 上报
            showPopReport()
        } catch (e: Exception) {
            Logger.d(TAG, "show-err-" + e.message)
            e.printStackTrace()
        }
    }

    private fun getStatusBarHeight(context: Context): Int {
        var height = 0
        val resourceId = context.resources.getIdentifier(
            "status_bar_height", "dimen",
            "android"
        )
        if (resourceId > 0) {
            height = context.resources.getDimensionPixelSize(resourceId)
        }
        return height
    }

    /**
     * 获取左侧安全区宽度
     *
     * @return
     */
    private fun getLeftSafeInset(): Int {
        // Both inset getters return 0 below API 28 or when the insets or the display cutout are
        // unavailable; only ACTION_UP reads them, for logging.
        val decorView = currentActivity!!.window.decorView
        var inset = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val rootWindowInsets = decorView.rootWindowInsets
            if (rootWindowInsets != null) {
                val displayCutout = rootWindowInsets.displayCutout
                if (displayCutout != null) {
                    inset = displayCutout.safeInsetLeft
                }
            }
        }
        return inset
    }

    /**
     * 获取右侧安全区高度
     *
     * @return
     */
    private fun getRightSafeInset(): Int {
        val decorView = currentActivity!!.window.decorView
        var inset = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val rootWindowInsets = decorView.rootWindowInsets
            if (rootWindowInsets != null) {
                val displayCutout = rootWindowInsets.displayCutout
                if (displayCutout != null) {
                    inset = displayCutout.safeInsetRight
                }
            }
        }
        return inset
    }

    /**
     * 吸边收起，只露出部分悬浮球
     */
    private fun displayHalf() {
        val startX = mShowX
        val endX: Float
        //判断点在屏幕左侧还是右侧
        endX = if (mShowX > mScreenWidth / 2) {
            mScreenWidth - mFloatIconSize * floatConfig.collapsedVisibleScale
        } else {
            -mFloatIconSize * (1 - floatConfig.collapsedVisibleScale)
        }
        val animator = ValueAnimator.ofInt(startX, endX.toInt())
        animator.duration = mAnimationTime.toLong()
        animator.addUpdateListener { animation ->
            updatePosition(
                (animation.animatedValue as Int), mShowY
            )
        }
        // mFloatPopDismissed becomes true as soon as the slide starts, so a press during the slide
        // already triggers an expansion; the shrink to collapseScale waits for the slide to end,
        // while the alpha fade runs alongside the slide.
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                mFloatPopDismissed = true
                mAnimationExecuting = true
            }

            override fun onAnimationEnd(animation: Animator) {
                mAnimationExecuting = false
                scaleBall(mIvFloatIcon, floatConfig.collapseScale, mAnimationTime.toLong())
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
        getContentView().animate().alpha(floatConfig.collapseAlpha)
            .setDuration(mAnimationTime.toLong()).start()
        isShowAllFloatIcon = false
    }


    /**
     * 展开显示完整浮窗
     */
    private fun displaySelf() {
        // Expands to the edge like displayAll but always re-arms the auto-collapse when it
        // finishes; tips and unread-count updates that arrive without a touch use it.
        Logger.d(TAG, "rootLayout.getWidth()-" + rootLayout.width + "--" + mFloatIconSize)
        val startX = mShowX
        // The right target uses the layout's current width, so when the tips bubble is visible the
        // whole bubble fits on screen.
        val endX = if (mShowX > mScreenWidth / 2) mScreenWidth - rootLayout.width else 0
        val animator = ValueAnimator.ofInt(startX, endX)
        animator.duration = mAnimationTime.toLong()
        animator.addUpdateListener { animation ->
            updatePosition(
                (animation.animatedValue as Int), mShowY
            )
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                mFloatPopDismissed = false
                mShowAnimationExecuting = true
                mAnimationExecuting = true
            }

            override fun onAnimationEnd(animation: Animator) {
                mShowAnimationExecuting = false
                mAnimationExecuting = false
                isShowAllFloatIcon = true
                scaleBall(mIvFloatIcon, floatConfig.highlightScale, mAnimationTime.toLong())
                sendMessage()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
        getContentView().animate().alpha(floatConfig.highlightAlpha)
            .setDuration(mAnimationTime.toLong()).start()
    }

    /**
     * Expansion caused by a press on a collapsed ball; unlike displaySelf it does not re-arm the
     * collapse on its own, except when a tap was already recorded by the time it ends.
     */
    private fun displayAll() {
        val startX = mShowX
        val endX: Int
        endX = if (mShowX > mScreenWidth / 2) {
            // 当在最右侧时
            mScreenWidth - rootLayout.width
        } else {
            // 在左侧时
            0
        }
        val animator = ValueAnimator.ofInt(startX, endX)
        animator.duration = mAnimationTime.toLong()
        animator.addUpdateListener { animation ->
            updatePosition(
                (animation.animatedValue as Int), mShowY
            )
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                mFloatPopDismissed = false
                mShowAnimationExecuting = true
                mAnimationExecuting = true
            }

            override fun onAnimationEnd(animation: Animator) {
                mShowAnimationExecuting = false
                mAnimationExecuting = false
                scaleBall(mIvFloatIcon, floatConfig.highlightScale, mAnimationTime.toLong())
                // mClickEvent is true here only if the finger was already lifted without dragging,
                // so a press that is still held or that became a drag does not open the menu.
                if (mClickEvent) {
                    showMenu()
                    sendMessage()
                }
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
        getContentView().animate().alpha(floatConfig.highlightAlpha)
            .setDuration(mAnimationTime.toLong()).start()
        isShowAllFloatIcon = true
    }

    private fun showMenu() {
        // showUserCloudPhoneWindow clears menuIsShowing itself, so the flag has to be set after
        // that call.
        showUserCloudPhoneWindow()
        menuIsShowing = true
    }

    fun hideMenu() {
        // Only clears the flag; it closes no window.
        menuIsShowing = false
    }

    /**
     * 延时自动收起悬浮球
     */
    private fun sendMessage() {
        // Removing pending what=0 messages first keeps a single collapse scheduled. A positive
        // autoCollapseDelayMillis from the login config replaces mFloatPopDismissTime and stays in
        // effect for later calls even if a later config lacks it; otherwise the 3000 ms default
        // applies. handleMessage does not read arg1 and arg2.
        if (mHandler != null) {
            mHandler!!.removeMessages(0)
            val message = mHandler!!.obtainMessage()
            message.what = 0
            message.arg1 = mShowX
            message.arg2 = mShowY
            val loginResult = SdkSession.loginResult
            val delayMillis = loginResult?.floatConfig?.autoCollapseDelayMillis
            if (null != delayMillis && 0 < delayMillis) {
                mFloatPopDismissTime = delayMillis
                Logger.d(TAG, "mFloatPopDismissTime--" + mFloatPopDismissTime)
            }
            mHandler!!.sendMessageDelayed(message, mFloatPopDismissTime.toLong())
        }
    }

    /**
     * Initialized after the init block because properties and init blocks run in declaration
     * order, so this field is null during construction.
     */
    private val mHandler: Handler? = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Each timed collapse clears the menu flag and slides the ball to its half-hidden
            // state.
            super.handleMessage(msg)
            hideMenu()
            displayHalf()
            // Tips shown with followFloatDismiss=true follow the float's collapse; the flag is one-shot.
            if (isFollowFloatDismiss) {
                isFollowFloatDismiss = false
                hideTipsView(false)
            }
        }
    }

    /**
     * Uses ViewPropertyAnimator, so a new call animating the same properties replaces the one
     * still running.
     */
    fun scaleBall(targetView: View, scale: Float, duration: Long) {
        targetView.animate()
            .scaleX(scale)
            .scaleY(scale)
            .setDuration(duration)
            .start()
    }


    /**
     * If max is below min, for example when the icon is wider than the screen, the result is min.
     */
    private fun clamp(value: Int, min: Int, max: Int): Int {
        return maxOf(min, minOf(value, max))
    }

    fun updatePosition(targetX: Int, targetY: Int) {
        mShowX = targetX
        mShowY = targetY
        // A width and height of -1 keep the window's current size, so the window moves without
        // being rebuilt; the tip manager is told the ball is on the left when mShowX is at most
        // half the screen width.
        this.update(targetX, targetY,-1,-1)
        tipManager.updateTipPosition(mShowX, mShowY,mShowX<=mScreenWidth/2,mFloatIconSize)

    }

    fun hideUserCenter() {
    }

    fun hideUserCustomer() {
        if (null != mUserCustomerPop) {
            mUserCustomerPop!!.dismissPopWindow()
        }
    }

    private fun removeAllMessages() {
        if (mHandler != null) {
            mHandler.removeMessages(0)
        }
    }

    /**
     * Tears down the child windows first, then this window, cancels the timed collapse and clears
     * the companion references, so the next getInstance builds a new popup for the activity it is
     * given.
     */
    fun release() {
        dismissChildPop()
        dismiss()
        hideMenu()
        hideTip()
        if (mHandler != null) {
            mHandler.removeMessages(0)
        }
        mUserCloudPhonePop = null
        mUserCustomerPop = null
        mFloatPop = null
    }

    fun hideTip() {
        tipManager.hideTip()
    }

    fun refreshUserCloudPhonePop() {
        if (null != mUserCloudPhonePop) {
            mUserCloudPhonePop!!.loadUrl()
        }
    }

    fun onHandleCustomerFullScreenExit() {
        if (null != mUserCloudPhonePop) {
            mUserCloudPhonePop!!.onHandleCustomerFullScreenExit()
        }
    }

    fun setNeedReload() {
        if (null != mUserCloudPhonePop) {
            mUserCloudPhonePop!!.needReload = true
        }
    }

    fun setInitialFloatPosition(isLeft: Boolean, floatPosition: Float) {
        // X hugs the chosen edge using the icon size. Y is a fraction of the free height: with a
        // 2400 px screen, a 150 px icon and a position of 0.3, mShowY is 0.3 × 2250 = 675; values
        // outside 0 to 1 are clamped first, so 1.5 gives 2250.
        mShowX = if (isLeft) 0 else mScreenWidth - mFloatIconSize
        // 按比例计算 Y 坐标位置
        mShowY = (floatPosition.coerceIn(0f, 1f) * (mScreenHeight - mFloatIconSize)).toInt()
        Logger.d(TAG, "mShowX:$mShowX---mShowY:$mShowY");
    }


    /**
     * Resizes the ball and rebuilds the tips bubble around it: the bubble is as tall as the ball
     * and 155 dp wider, its background pill is 145 dp wider with a corner radius of half the size,
     * and the text starts 12 dp past the ball. At 150 px and a density of 3, the bubble is 615 px
     * wide and the text margin is 186 px.
     */
    fun setFloatIconSize(sizePx: Int) {
        val params = mIvFloatIcon.layoutParams
        params.width = sizePx
        params.height = sizePx
        mFloatIconSize = sizePx
        mIvFloatIcon.layoutParams = params
        //tips
        val tipsLayoutP = tipsLayout!!.layoutParams
        tipsLayoutP.height = sizePx
        tipsLayoutP.width = sizePx+DimensionUtil.dpToPx(155F)
        tipsLayout!!.layoutParams = tipsLayoutP
        val bgView: View = tipsLayout!!.findViewById(R.id.bgView)
        val bgViewP = bgView.layoutParams
        bgViewP.height = sizePx
        bgViewP.width = sizePx+DimensionUtil.dpToPx(145F)
        bgView.layoutParams = bgViewP
        val bg = GradientDrawable()
        bg.setColor(Color.parseColor("#800F0F0F"))
        bg.cornerRadius = sizePx.toFloat() / 2
        bg.setStroke(1,Color.parseColor("#1AFFFFFF"))
        bgView.background = bg
        val p = tipsTv!!.layoutParams as ViewGroup.MarginLayoutParams
        p.leftMargin = sizePx+DimensionUtil.dpToPx(12F)
        tipsTv!!.layoutParams = p
    }

    fun showTipsView(text: String, followFloatDismiss: Boolean) {
        // Returns early while the popup is not showing, which is why show calls this from inside
        // its posted block after showAtLocation.
        if (!isShowing){
            Logger.d("SDKCloudPhone", "showTipsView:isShowing=false")
            return
        }
        val text=if (TextUtils.isEmpty(text)) SdkSession.floatText else text
        if (!SDKCloudPhoneManager.canShowFloatPop()) {
            return
        }
        Logger.d(TAG, "showTipsView");
        isFollowFloatDismiss=followFloatDismiss
        tipsLayout!!.visibility = View.VISIBLE
        // Posted so that displaySelf runs on a later main-thread pass, after this visibility
        // change, and reads rootLayout's width then instead of during the change.
        tipsLayout!!.post { displaySelf() }
        tipsLayout!!.alpha = 0f
        tipsLayout!!.translationX = -30f
        tipsLayout!!.animate().translationX(0f).alpha(1f).setDuration(300).withEndAction {
            Logger.d(TAG,"onAnimationEnd")
            // With followFloatDismiss false the tip hides itself after popHiddenSeconds (5 s when unset);
            // otherwise it waits for the float to collapse.
            if (!followFloatDismiss){
                val seconds = SdkSession.popHiddenSeconds ?: 5
                tipsLayout!!.postDelayed({
                    Logger.d(TAG,"hideTipsView")
                    hideTipsView(false)
                }, seconds * 1000L)
            }
        }.start()
        tipsTv!!.text = text
        //上报
        showTipsReport(text)

        //记录tip显示次数
        val context = SdkSession.activity
        if (context != null) {
            // A per-user count of shown tips is kept under KEY_FLOAT_SHOW_TIME plus the uid and
            // raised by one for each tip shown with a login result; without a login result nothing
            // is stored.
            var showTipCount = 0
            showTipCount = if (SdkSession.loginResult != null) {
                val preferences = context.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE)
                preferences.getInt("KEY_FLOAT_SHOW_TIME" + SdkSession.loginResult?.uid, 0)
            } else {
                0
            }
            showTipCount++

            if (SdkSession.loginResult != null) {
                val preferences = context.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putInt("KEY_FLOAT_SHOW_TIME" + SdkSession.loginResult?.uid, showTipCount)
                editor.commit()
            }
        }
    }

    /**
     * Counts of zero or less change nothing and leave any badge as it was; hideUnReadMsgView
     * removes the badge.
     */
    fun showUnReadMsgView(count: Int) {
        if (!isShowing) {
            Logger.d("SDKCloudPhone", "showUnReadMsgView:isShowing=false")
            return
        }
        if (count > 0) {
            displaySelf()
            msgSizeTv.visibility = View.VISIBLE
            msgSizeTv.text = "" + count
            showUnReadMsgReport()
        }
    }

    private fun hideTipsView(needSnap: Boolean) {
        // Returns if the bubble is not on screen. After the slide-out the bubble is gone and the
        // layout is narrower, so a ball on the right half snaps again, posted so that the new
        // width is used; on the left, X 0 needs no change.
        if (!tipsLayout!!.isShown) return
        tipsLayout!!.animate()
            .translationX(-30f)
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                tipsLayout!!.visibility = View.GONE
                if (needSnap && mShowX > mScreenWidth / 2) {
                    tipsLayout!!.post { snapToEdge() }
                }
            }
            .start()
    }

    fun showUserCloudPhoneWindow() {
        hideMenu()
        hideTip()
        // Created once and reused, so it stays bound to the activity that was current when it was
        // created.
        if (mUserCloudPhonePop == null) {
            mUserCloudPhonePop = UserCloudPhonePop(
                currentActivity!!
            )
        }
        mUserCloudPhonePop!!.showPopWindow(currentActivity!!)
    }

    fun showUserCustomerWindow() {
        val loginResult = SdkSession.loginResult
        // Opens only when the login result has a customer URL; otherwise a toast reports the
        // missing link.
        if (loginResult!=null && !TextUtils.isEmpty(loginResult.h5CustomerUrl)) {
            hideMenu()
            hideTip()
            if (mUserCustomerPop == null) {
                mUserCustomerPop = UserCustomerPop(
                    currentActivity!!
                )
            }
            mUserCustomerPop!!.showPopWindow(currentActivity!!)
        }else{
            GMToastUtils.showLength("未获取到H5客服链接")
        }
    }

    fun showUserGuideWindow(pageUrl: String, callback: CloudExitGuideCallback) {
        hideMenu()
        hideTip()
        // The guide popup keeps the callback from its first creation; later calls reuse it with
        // only the new pageUrl.
        if (mCloudsdkGuidePop == null) {
            mCloudsdkGuidePop = CloudsdkGuidePop(
                currentActivity!!, callback
            )
        }
        mCloudsdkGuidePop!!.showPopWindow(currentActivity!!, pageUrl)
    }

    fun closeGuidePop() {
        if (null != mCloudsdkGuidePop) {
            mCloudsdkGuidePop!!.dismissPopWindow()
        }
    }

    private fun dismissChildPop() {
        // Dismisses the cloud phone and customer popups; hideUserCenter has no body.
        if (null != mUserCloudPhonePop) {
            mUserCloudPhonePop!!.dismissPopWindow()
        }
        hideUserCenter()
        hideUserCustomer()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Empty because the touch listener consumes the ball's touches and handles taps
            // itself.
            R.id.floatIv -> {}
            R.id.tipsTv -> {
                // The bubble's fade-out takes 300 ms and it becomes GONE only at the end, so it is
                // still shown when clickPopReport checks isShown, and that report carries
                // tips_copywriting.
                hideTipsView(true)
                showUserCloudPhoneWindow()
                clickPopReport("提示框")
            }

            R.id.closeTipIv -> hideTipsView(true)
            else -> {}
        }
    }
    companion object {
        /**
         * Shared state for all instances: the singleton, the activity that child windows and the
         * screen-width lookup use, and the child popups, which are created on first use.
         */
        private var mFloatPop: CloudPhoneFloatPopup? = null
        private var mUserCloudPhonePop: UserCloudPhonePop? = null
        private var mUserCustomerPop: UserCustomerPop? = null
        private var currentActivity: Activity? = null
        private var mCloudsdkGuidePop: CloudsdkGuidePop? = null
        // 动态计算悬浮球大小
        @JvmField
        var mFloatIconSize = DimensionUtil.dpToPx(54F)

        @JvmStatic
        fun getInstance(currentActivity: Activity): CloudPhoneFloatPopup {
            // The activity argument is used only when no instance exists; later calls return the
            // existing popup unchanged until release clears it.
            if (mFloatPop == null) {
                CloudPhoneFloatPopup.currentActivity = currentActivity
                mFloatPop = CloudPhoneFloatPopup(currentActivity)
            }
            return mFloatPop!!
        }

        private const val TAG = "SDKCloudPhone"
    }
}
