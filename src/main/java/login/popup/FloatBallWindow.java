/*
 * Shows a draggable logo ball in a borderless PopupWindow over the current activity and opens an
 * account toolbar popup beside it when tapped. All touches go through one interceptor. A down
 * stops the auto-hide timer and either slides a tucked-away ball back or closes the open toolbar.
 * A move drags the ball once the slop is passed, and an up either toggles the toolbar or snaps the
 * ball to the nearer side and re-arms the auto-hide. The auto-hide is a delayed main-looper
 * message that starts a half-ball slide and a fade to half alpha. The window lives in a static
 * singleton with a static activity, and the helpers are static methods that take the window as a
 * parameter.
 */
package login.popup;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.util.ProxyUtils;
import com.galravex.lib.util.deviceutils.GMSizeUtils;

import sdk.game.core.util.ScreenUtil;

/**
 * 悬浮球
 * PopupWindow
 * - ImageView
 */
public class FloatBallWindow extends PopupWindow {
    // region 属性

    public final String logTag = "xqg";

    /**
     * Shared by every instance and read by getInstance, updatePosition, showPopup, the inset
     * getters and updateLogo; the constructor overwrites it with its own context.
     */
    public static Activity activity; // TODO 没有内存处理

    public ImageView logoView;

    /**
     * Both sizes are captured once at construction, and the drag clamp and the snap-side decision
     * use these values.
     */
    public final int screenWidth;
    public final int screenHeight;

    /**
     * Used as the window's width and height, as the toolbar's x offset from the ball, and halved
     * as the distance of the hide and show slide animations.
     */
    public static final int BALL_SIZE = GMSizeUtils.dp2px(54.0f);
    /**
     * Selects the window gravity, so showX counts from the left edge when true and from the right
     * edge when false.
     */
    public boolean isLeft = true;
    /**
     * Built lazily by getInstance and cleared by release.
     */
    public static FloatBallWindow instance;
    public int showX;
    public int showY;

    /**
     * Last landscape rotation the orientation listener handled; 0 equals Surface.ROTATION_0.
     */
    public int rotation = 0;
    public OrientationEventListener orientationListener;
    /**
     * Read only by the orientation listener. This class never assigns it, so its x shift is zero
     * unless it is set from outside.
     */
    public int safeHeight = 0;

    /**
     * These flags are written here only through the static setters below; hidden and animating
     * gate the touch handling.
     */
    public boolean hidden = false;
    public boolean animating = false;
    public boolean clicked;
    /**
     * When true, a drag past the slop neither moves the ball nor counts as a tap; on release the
     * gesture only re-arms the auto-hide.
     */
    public boolean locked = false;

    public String label = "";
    public String hint = "";
    public final int touchSlop;
    public AccountToolbarPopup popup;

    // endregion

    public FloatBallWindow(Context context) {
        // With no context, the SDK holder's context is used; it is cast to Activity, so it must be
        // one.
        if (context == null) {
            setActivity((Activity) SDKContextHolder.getContext());
            context = SDKContextHolder.getContext();
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // popup
        popup = new AccountToolbarPopup(context);

        screenHeight = dm.heightPixels;
        screenWidth = ScreenUtil.getScreenWidth(context);
        // The context must be an Activity or this cast throws; it is set before updateLogo, which
        // returns early while activity is null.
        activity = (Activity) context;

        // region 浮标

        logoView = new ImageView(context);
        WindowManager.LayoutParams logoParams = new WindowManager.LayoutParams(
                BALL_SIZE,
                BALL_SIZE
        );
        logoView.setLayoutParams(logoParams);
        updateLogo();
        setContentView(logoView);
        setWidth(BALL_SIZE);
        setHeight(BALL_SIZE);
        // Not focusable, so key input stays with the underlying activity; outside-touchable lets
        // taps outside arrive at the interceptor as ACTION_OUTSIDE.
        setFocusable(false);
        // A fully transparent background, so only the logo image is visible.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        // With clipping off, the window may sit partly beyond the screen edge, as negative x
        // offsets can produce.
        setClippingEnabled(false);

        // 默认纵向位置：屏幕高度的3/4
        showY = 3 * screenHeight / 4;

        // 超过这个距离才算拖动
        // The touch slop is used as the drag threshold. Both axes are compared separately against
        // it, measured from the down point.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Must run after popup exists, because it assigns popup.listener.
        setupTouchListener();

        // endregion

    }

    /**
     * Returns the left cutout inset to use as the snap x. It is 0 below API 28, before the decor
     * view has insets, or on a screen without a cutout.
     */
    public static int getSafeInsetLeft(FloatBallWindow window) {
        // 获取当前Activity的根视图
        View rootView = window.activity.getWindow().getDecorView();
        // 获取屏幕左侧刘海区域的尺寸（仅适用于 API 28 及以上版本）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowInsets windowInsets = rootView.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    return displayCutout.getSafeInsetLeft();
                }
            }
        }
        return 0; // 没有刘海信息时返回0
    }

    /**
     * Used with RIGHT gravity, so this inset is measured from the right edge; it falls back to 0
     * in the same cases as the left version.
     */
    public static int getSafeInsetRight(FloatBallWindow window) {
        // 获取当前Activity的根视图
        View rootView = window.activity.getWindow().getDecorView();
        // 获取屏幕右侧刘海区域的尺寸（仅适用于 API 28 及以上版本）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowInsets windowInsets = rootView.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    return displayCutout.getSafeInsetRight();
                }
            }
        }
        return 0; // 没有刘海信息时返回0
    }

    // region 生命周期

    public static FloatBallWindow getInstance() {
        // When the static activity is null, the constructor falls back to the SDK holder context;
        // after release, the next call builds a fresh ball.
        if (instance == null) {
            instance = new FloatBallWindow(activity);
        }
        return instance;
    }

    /**
     * 关闭悬浮球和弹窗，停止监听
     */
    public void release() {
        this.dismiss();
        if (popup.isShowing()) {
            popup.dismiss();
        }
        // Dropping the pending message keeps the hide animation from running on a dismissed
        // window.
        hideHandler.removeMessages(0);
        orientationListener.disable();
        // The next resume builds a new ball on its own activity.
        instance = null;
    }

    // endregion

    /**
     * 移动到目标位置
     */
    public void updatePosition(int targetX, int targetY) {
        // 检查 Activity 是否未结束且未销毁
        boolean isActivityAlive = !activity.isFinishing() && !activity.isDestroyed();

        // On a finishing or destroyed activity, neither the stored position nor the window
        // changes.
        if (isActivityAlive) {
            showX = targetX;
            showY = targetY;
            Log.e(logTag, "mShowX:" + showX);
            this.update(showX, showY, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    // region hide

    public Handler hideHandler = new Handler(Looper.getMainLooper()) {
        // Only message 0 is sent. Nothing runs while the toolbar is open, so an open menu keeps
        // the ball fully visible.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // hide
            if (!popup.isShowing()){
                // 透明度动画(logo 变成1/2)
                ValueAnimator slideAnimator = ValueAnimator.ofInt(0, BALL_SIZE / 2);
                // Runs 0 to BALL_SIZE/2 over 200 ms. For example, with BALL_SIZE 162 px the
                // listeners receive values 0..81, while the view fades to 0.5 alpha at the same
                // time.
                slideAnimator.setDuration(200);
                slideAnimator.addUpdateListener(new HideSlideUpdateListener(FloatBallWindow.this));
                slideAnimator.addListener(new HideSlideAnimatorListener(FloatBallWindow.this));
                slideAnimator.start();
                getContentView().animate()
                        .alpha(0.5f)
                        .setDuration(200)
                        .start();
            }
        }
    };

    /**
     * Stops any queued auto-hide.
     */
    public void cancelHide(){
        if (hideHandler != null){
            hideHandler.removeMessages(0);
        }
    }

    /**
     * Removing the pending message first leaves at most one hide queued, so every call restarts
     * the full 2000 ms wait.
     */
    public static void scheduleHide(FloatBallWindow window){
        if (window.hideHandler != null) {
            window.hideHandler.removeMessages(0);
            Message message = window.hideHandler.obtainMessage();
            message.what = 0;
            message.arg1 = window.showX;
            message.arg2 = window.showY;
            window.hideHandler.sendMessageDelayed(message, 2000);
        }

    }

    // endregion

    public final void setupTouchListener() {
        // Returning true consumes every event, so the ball's own view gets none of them.
        setTouchInterceptor(new View.OnTouchListener() {
            // These fields persist across the events of one gesture and are reset only on
            // ACTION_DOWN.
            public float downRawX;
            public float downRawY;
            public float lastRawX;
            public float lastRawY;
            public float rawY;
            public float rawX;
            public int targetX;
            public int targetY;

            // Records that this gesture began by closing the toolbar, so its release does not
            // reopen it.
            public boolean wasShowing = false;
            public boolean ignoreDrag = false;
            public boolean moved = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                rawX = motionEvent.getRawX();
                rawY = motionEvent.getRawY();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 如果此时处于隐藏状态 ->
                        Log.e(logTag, "action:ACTION_DOWN");

                        // The down point is the origin for the slop test; last* tracks the
                        // previous position for incremental moves.
                        downRawX = motionEvent.getRawX();
                        downRawY = motionEvent.getRawY();
                        lastRawX = downRawX;
                        lastRawY = downRawY;

                        wasShowing = false;
                        clicked = false;
                        ignoreDrag = false;
                        moved = false;

                        // Holding the ball stops the auto-hide timer.
                        cancelHide();
                        // A tucked-away ball plays the reverse slide and fades back to full alpha.
                        // Being hidden takes precedence over closing the toolbar.
                        if (hidden) {
                            // 显示
                            ValueAnimator slideAnimator = ValueAnimator.ofInt(0, BALL_SIZE / 2);
                            slideAnimator.setDuration(200);
                            slideAnimator.addUpdateListener(new ShowSlideUpdateListener(FloatBallWindow.this));
                            slideAnimator.addListener(new ShowSlideAnimatorListener(FloatBallWindow.this));
                            slideAnimator.start();
                            getContentView().animate()
                                    .alpha(1f)
                                    .setDuration(200)
                                    .start();


                        } else if (popup.isShowing()) {
                            // 隐藏弹窗
                            wasShowing = true;
                            hidePopup(FloatBallWindow.this);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.e(logTag, "action:ACTION_MOVE:" + rawX + "," + rawY);

                        // Each axis is measured from the down point, not from the previous event.
                        float downDeltaX = rawX - downRawX;
                        float downDeltaY = rawY - downRawY;

                        // 检查移动距离是否超过了touch slop
                        if (Math.abs(downDeltaX) >= touchSlop || Math.abs(downDeltaY) >= touchSlop) {
                            // Uses the step since the previous event, not since down, so passing
                            // the slop does not make the ball jump. Example: slop 8, down at x
                            // 100, a move to 104 updates last to 104, and a move to 110 drags by
                            // only 6.
                            float deltax = rawX - lastRawX;
                            float deltay = rawY - lastRawY;

                            // 记录本次位置
                            lastRawX = rawX;
                            lastRawY = rawY;

                            // 按下到抬起期间发生过移动
                            moved = true;

                            // Once set, ignoreDrag stays true until the next down, and moved stays
                            // true, so the release is not treated as a tap.
                            if (locked) {
                                ignoreDrag = true;
                            }
                            if (ignoreDrag) {
                                break;
                            }

                            // On the right side showX counts from the right edge, so a rightward
                            // finger step lowers it. Example: showX 10 and deltax 30 give -20.
                            if (isLeft) {
                                targetX = (int) (showX + deltax);
                            } else {
                                targetX = (int) (showX - deltax);
                            }

                            // Only y is clamped, to 0..screenHeight-BALL_SIZE; for example, a 1080
                            // px height and a 162 px ball allow at most 918. showY advances with
                            // every updatePosition.
                            float targetYF = showY + deltay;
                            if (targetYF < 0) {
                                targetY = 0;
                            } else if (targetYF > (screenHeight - BALL_SIZE)) {
                                targetY = screenHeight - BALL_SIZE;
                            } else {
                                targetY = (int) targetYF;
                            }
                            // 更新位置
                            updatePosition(targetX, targetY);
                        } else {
                            // Below the slop, last* keeps pace with the finger so that the first
                            // real drag step stays small.
                            lastRawX = rawX;
                            lastRawY = rawY;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        Log.e(logTag, "action:ACTION_UP:" + rawX + "," + rawY);

                        //=== 没有移动过的视为单击 ===
                        if (!moved) {
                            // Any gesture that never passed the slop counts as a tap.
                            clicked = true;
                        }

                        if (clicked) {
                            // 弹窗原本未显示
                            if (!wasShowing) {
                                // No toolbar opens while the animating flag is set.
                                if (!animating) {
                                    // 显示弹窗
                                    showPopup(FloatBallWindow.this);
                                }
                            }
                            // 弹窗刚被关闭，延迟隐藏
                            if (wasShowing) {
                                // Here the down already closed the toolbar, so the tap acts as a
                                // close and only restarts the auto-hide.
                                scheduleHide(FloatBallWindow.this);
                            }
                        } else {
                            // 自动移向侧边
                            if (!ignoreDrag) {
                                boolean currentIsLeft;
                                // The side is chosen by the release point. Example: with width
                                // 2400, a release at 1100 snaps left to the left inset.
                                if (motionEvent.getRawX() < screenWidth / 2) {
                                    targetX = getSafeInsetLeft(FloatBallWindow.this);
                                    currentIsLeft = true;
                                } else {
                                    targetX = getSafeInsetRight(FloatBallWindow.this);
                                    currentIsLeft = false;
                                }

                                // update keeps the current gravity, so switching sides needs a
                                // dismiss and a re-show with the other gravity at the new offset;
                                // showY is kept.
                                if (currentIsLeft == isLeft) {
                                    // 更新位置
                                    updatePosition(targetX, showY);
                                } else {
                                    isLeft = currentIsLeft;
                                    // 更新位置
                                    //============
                                    showX = targetX;
                                    Log.e(logTag, "mShowX:" + showX);
                                    View rootView = activity.getWindow().getDecorView(); // 获取根视图

                                    if (currentIsLeft) {
                                        dismiss();
                                        showAtLocation(rootView, Gravity.LEFT | Gravity.TOP, showX, showY);
                                    } else {
                                        dismiss();
                                        showAtLocation(rootView, Gravity.RIGHT | Gravity.TOP, showX, showY);
                                    }
                                    //============
                                }
                            }
                            // 延迟隐藏
                            scheduleHide(FloatBallWindow.this);
                        }

                        break;
                    // Only reacts while the toolbar is open, so outside taps on a closed toolbar
                    // leave the auto-hide timer alone.
                    case MotionEvent.ACTION_OUTSIDE:
                        if (popup.isShowing()) {
                            hidePopup(FloatBallWindow.this);
                            scheduleHide(FloatBallWindow.this);
                        }
                        break;
                }
                return true;
            }
        });


        // Reads the display rotation rather than the sensor angle. It acts only when the rotation
        // changes to 90 or 270, and turns to 0 or 180 leave rotation unchanged, so a 90, 0, 90
        // sequence is handled once.
        orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int angle) {

                Display display = activity.getWindowManager().getDefaultDisplay();
                int currentAngle = display.getRotation();
                // 仅处理90/270度的旋转
                if (currentAngle != FloatBallWindow.this.rotation && ( currentAngle == Surface.ROTATION_90 || currentAngle == Surface.ROTATION_270)  ) {

                    // Closing the toolbar and stopping the timer keep stale positions from being
                    // used across the rotation.
                    FloatBallWindow.this.rotation = currentAngle;

                    // 取消隐藏消息
                    cancelHide();

                    // 隐藏弹窗
                    hidePopup(FloatBallWindow.this);

                    // 计算悬浮球新横坐标
                    int targetX = showX;

                    // The x shift of safeHeight points in opposite directions for 90 and 270 and
                    // flips again with the side, because the offset counts from the left or the
                    // right edge. targetX is only computed and logged here; it is not applied.
                    if (currentAngle == Surface.ROTATION_90) {
                        Log.e("TOREATION", "safeHeight:" + safeHeight);
                        if (isLeft) {
                            targetX = targetX + safeHeight;
                        } else {
                            targetX = targetX - safeHeight;
                        }
                    } else if (currentAngle == Surface.ROTATION_270) {
                        Log.e("TOREATION", "safeHeight:" + safeHeight);
                        if (isLeft) {
                            targetX = targetX - safeHeight;
                        } else {
                            targetX = targetX + safeHeight;
                        }
                    }
                    Log.e("TOREATION", "rotation:" + currentAngle + ";showx:" + targetX);

                    if (hidden) {
                    } else {
                    }

                }

            }
        };


        // Binds the toolbar's icon actions to this ball.
        popup.listener = new ToolbarActionHandler(this);

    }

    // region setter

    public static void setActivity(Activity activity) {
        // Static, so it changes the activity for every instance and for the next getInstance
        // construction.
        FloatBallWindow.activity = activity;
    }

    /**
     * Each setter returns the value it just stored.
     */
    public static boolean setLeft(FloatBallWindow window, boolean isLeft) {
        window.isLeft = isLeft;
        return window.isLeft;
    }

    public static boolean setHidden(FloatBallWindow window, boolean hidden) {
        window.hidden = hidden;
        return window.hidden;
    }

    public static boolean setAnimating(FloatBallWindow window, boolean animating) {
        window.animating = animating;
        return window.animating;
    }

    public static boolean setClicked(FloatBallWindow window, boolean clicked) {
        window.clicked = clicked;
        return window.clicked;
    }

    public static boolean setLocked(FloatBallWindow window, boolean locked) {
        window.locked = locked;
        return window.locked;
    }

    // endregion

    // region updateLogo - 根据 SDK_DOMAIN 切换Logo
    /**
     * 根据SDK_DOMAIN动态切换Logo
     */
    public final void updateLogo() {
        // 动态切换Logo
        if (logoView != null) {
            // Without an activity the drawable lookup cannot run, and the logo stays unset.
            if (activity == null) {
                return;
            }
            // Domain "1" picks one drawable and any other value picks the default, both looked up
            // by name through ProxyUtils.
            switch (HttpConstant.SDK_DOMAIN) {
                case "1":
                    logoView.setImageResource(ProxyUtils.getDrawable(activity, "xqhy_game_logo_xian_xia"));
                    break;
                default:
                    logoView.setImageResource(ProxyUtils.getDrawable(activity, "xqhy_game_sdk_logo"));
                    break;
            }
        }
    }
    // endregion

    /**
     * The toolbar's icons act on the ball they belong to (each click handler casts the popup's
     * listener to this type).
     */
    public static class ToolbarActionHandler implements AccountToolbarPopup.ToolbarActionListener {
        /**
         * The ball whose toolbar this handler serves.
         */
        public final FloatBallWindow window;

        public ToolbarActionHandler(FloatBallWindow window) {
            this.window = window;
        }
    }

    /** Pages of the hidden gift-bag and service icons. */
    public String giftBagUrl;
    public String customerServiceUrl;

    /** Closes the toolbar after an icon was tapped and restarts the ball's auto-hide. */
    public static void hideMenu(FloatBallWindow window) {
        // Closes the toolbar first, so the hide message queued next is not skipped by the
        // open-toolbar check when it fires.
        hidePopup(window);
        scheduleHide(window);
    }

    public static void hidePopup(FloatBallWindow window) {
        // Does nothing when the toolbar is already closed.
        if (window.popup.isShowing()) {
            window.popup.dismiss();
        }
    }

    public static void showPopup(FloatBallWindow window) {
        if (!window.popup.isShowing()) {
            // The toolbar takes the ball's gravity and sits BALL_SIZE past showX, just beyond the
            // ball toward the screen centre; for example, a left ball at x 0 with a 162 px size
            // puts it at x 162, top-aligned with the ball.
            if (window.isLeft) {
                window.popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, window.showX + BALL_SIZE, window.showY);
            } else {
                window.popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.RIGHT | Gravity.TOP, window.showX + BALL_SIZE, window.showY);
            }
        }
    }


}
