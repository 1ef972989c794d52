/*
 * Shows a full-screen loading overlay while a stream starts, and leaves the layout and the
 * progress, stop and end visuals to subclasses through abstract hooks. startLoading makes the view
 * visible and runs a value animator that reports progress about every 100 ms. In fast-launch mode
 * the animator holds near 99% until onFinishLoading marks the player as streaming and resumes it.
 * finishLoading then fades the view out. When the fade ends the view is hidden, the subclass end
 * hook runs and the handler gets a message. Outside fast-launch mode the fade starts right after
 * startLoading, without waiting.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.Log;
import com.galravex.cloudphone.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 启动loading页
 */

public abstract class BaseStartLoadingView extends FrameLayout {

    /**
     * Replaced in initView by the simple name of the runtime subclass, so log lines name the
     * concrete view.
     */
    public String TAG = "BaseStartLoadingView";
    public Handler mHandler;
    /**
     * Top of the progress animator's value range, in ms; the animation itself runs 200 ms shorter,
     * so the default 2000 is covered in 1800 ms. Only startLoading reads it, so setStartDuration
     * must come before that call.
     */
    public int mProgressMaxMillis = 2 * 1000; //总时长
    public int mStopDuration = 100; //淡出动画时长
    public ValueAnimator mProgressAnimator;
    public boolean mIsLoading;
    public boolean mFastLaunch = true;
    /**
     * Minimum gap in ms between two progress notifications to the subclass.
     */
    public  final int PROGRESS_TIMESTAMP = 100;
    public long mLastProgressTime;
    /**
     * Cleared on each start and set by onFinishLoading; the update listener reads it to decide
     * between holding near the end and jumping to the end.
     */
    public volatile AtomicBoolean mPlayerIsStreaming = new AtomicBoolean(false);
    /**
     * Set when the animator is paused near the end, so it pauses only once; onFinishLoading and
     * onError clear it.
     */
    public volatile AtomicBoolean mPaused  = new AtomicBoolean(false);

    public abstract int getLayoutResId();

    public abstract void findViews(View layoutView);

    public abstract void notifyStartLoading();

    public abstract void notifyLoadingProgress(float percentage, int progress);

    public abstract void notifyStopLoading();

    public abstract void notifyEndLoading();

    public BaseStartLoadingView(Context context) {
        this(context, null);
    }

    public BaseStartLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseStartLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public BaseStartLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public int getBackgroundResource() {return R.drawable.streamsdk_loading_background;}

    /**
     * Runs from the superclass constructor, so getLayoutResId and findViews execute before
     * subclass field initializers; a subclass field assigned in findViews keeps its value only if
     * it has no initializer of its own.
     */
    private void initView(Context context) {
        TAG = this.getClass().getSimpleName();
        setBackgroundResource(getBackgroundResource());
        View loadingView = View.inflate(context, getLayoutResId(), this);
        findViews(loadingView);
    }

    public void setHandler( Handler handler) {
        this.mHandler = handler;
    }

    /**
     * 距上次进度更新是否已超过100毫秒
     */
    private boolean isInternalLoopProgress() {
        // Throttle: with the last report at 1000 and now 1050 the gap is 50, so it returns false;
        // at 1101 it returns true and stores 1101. Because the start value is 0, the first update
        // always passes.
        long currentMills = SystemClock.uptimeMillis();
        long diffMillis = currentMills - mLastProgressTime;
        if (diffMillis > PROGRESS_TIMESTAMP) {//大于100毫秒 返回true
            mLastProgressTime = currentMills;
            return true;
        }
        return false;
    }

    private void startProgressAnimation() {
        // Value range 0 to mProgressMaxMillis, played over 200 ms less than that range.
        mProgressAnimator = ValueAnimator.ofInt(0, mProgressMaxMillis);
        mProgressAnimator.setDuration(mProgressMaxMillis - 200);

        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    int animatedValue = (int) animation.getAnimatedValue();
                    // Converts the value to a fraction and a whole percent; 1000 of 2000 gives 0.5
                    // and 50.
                    float percent = (float) animatedValue / mProgressMaxMillis;
                    int progress = (int) ((float) animatedValue / mProgressMaxMillis * 100);
                    if (isInternalLoopProgress()) {
                        notifyLoadingProgress(percent, progress);
                        if (isFastLaunch()) {
                            // Fast launch holds the bar while the player is not yet streaming:
                            // with a range of 2000, any value from 1980 upward is 99% and pauses
                            // the animator. onFinishLoading resumes it.
                            if ((int) ((float) animatedValue / mProgressMaxMillis * 100) >= 99
                                    && !mPlayerIsStreaming.get() && !mPaused.get()) {
                                mProgressAnimator.pause();
                                mPaused.set(true);
                                return;
                            }
                            // Once streaming, the animator jumps straight to its end rather than
                            // playing out the rest.
                            if (mPlayerIsStreaming.get() && percent < 1) {
                                mProgressAnimator.setCurrentFraction(1f);
                                // Resetting the throttle lets the next update through, so the
                                // final 100% value still reaches notifyLoadingProgress.
                                mLastProgressTime = 0;
                                Log.info(TAG, "onAnimationUpdate==> launched set "+ 100 + " end ");
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mProgressAnimator.start();
    }

    private void onStartLoading() {
        // Restores visibility and full alpha, because an earlier fade-out leaves the view GONE at
        // alpha 0.
        setVisibility(VISIBLE);
        setAlpha(1.0F);
        mPlayerIsStreaming.set(false);
        notifyStartLoading();
        startProgressAnimation();
    }

    private void delayStopAnimation() {
        stopLoadingAnimation();
    }

    private void stopLoadingAnimation() {

        // Lets the subclass react first, then fades alpha from 1 to 0 over mStopDuration ms.
        notifyStopLoading();

        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 1.0F, 0.0F)
                .setDuration(mStopDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Order on completion: hide, subclass end hook, handler message, then View's own
                // animation-end callback.
                BaseStartLoadingView.this.setVisibility(GONE);
                notifyEndLoading();
                showFloatMenu();
                BaseStartLoadingView.this.onAnimationEnd();
            }
        });
        animator.start();
    }

    /**
     * Marks streaming and clears the pause flag before resuming, so the resumed listener sees
     * streaming and jumps to 100% instead of pausing again.
     */
    public void onFinishLoading() {
        mPlayerIsStreaming.set(true);
        mPaused.set(false);
        if (isFastLaunch() && mProgressAnimator != null) {

            mProgressAnimator.resume();

        }
    }

    private void showFloatMenu() {

        if (mHandler != null) {
            // 通知显示悬浮菜单
            mHandler.obtainMessage(5013).sendToTarget();
        }
    }


    /**
     * Unwraps nested ContextWrapper layers until an Activity turns up; returns null when the chain
     * ends at a context that is neither.
     */
    public Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Outside fast-launch mode the fade-out starts at once, while the progress animator keeps
     * running underneath it.
     */
    public void startLoading() {
        mIsLoading = true;
        onStartLoading();

        if (!isFastLaunch()) {
            delayStopAnimation();
        }
    }

    public void finishLoading() {
        mIsLoading = false;
        onFinishLoading();
        // Outside fast-launch mode startLoading has already run the fade-out.
        if (isFastLaunch()) {
            delayStopAnimation();
        }
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public Bitmap getBlurBackgroundBitmap() {
        return null;
    }

    /**
     * Hides at once with no fade, and clears the pause flag so a later start can pause again.
     */
    public void onError(String error) {
        mIsLoading = false;
        setVisibility(GONE);
        mPaused.set(false);
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
    }

    public void setStartDuration(int duration) {
        this.mProgressMaxMillis = duration;
    }

    public void setStopDuration(int duration) {
        this.mStopDuration = duration;
    }

    /**
     * Stops the client, closes the overlay through finishLoading, then reports a launch result
     * with code 5021201 and the reason "back"; any exception is only printed.
     */
    public void back() {
        try {
            Log.info(TAG, "----- loadingView back -----");
            CloudAppClient.stop();
            finishLoading();
            CloudAppClientInternal.reportLaunchResult(5021201,
                    Utils.formatErrorMessage(String.valueOf(5021201), "back"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap blurBP(Context context, Bitmap bitmap, float nRadius) {
        return Utils.blur(context, bitmap, nRadius);
    }

    /**
     * Cancels the progress animator but not a fade that may already be running.
     */
    public void onDetached() {
        mIsLoading = false;
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
    }


    public void setFastLaunch(boolean fastLaunch) {
        this.mFastLaunch = fastLaunch;
    }

    public boolean isFastLaunch() {
        return mFastLaunch;
    }
}
