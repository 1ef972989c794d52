/*
 * Standalone loading overlay with a progress bar, a percent label, a looping GIF and a GIF thumb
 * that slides along the bar. startLoading makes the view visible, plays the GIF and runs a value
 * animator that drives the bar, the label and the thumb position. In fast-launch mode the animator
 * pauses at 30% until onFinishLoading marks the player as streaming and resumes it, and
 * finishLoading then fades the view out. Outside fast-launch mode the fade starts right after
 * startLoading. When the fade ends the view is hidden, the handler is told and the
 * onFinishAnimationEnd hook runs.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylara.utils.Log;
import com.galravex.cloudphone.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 带进度条的loading页
 */
public class CloudAppLoadingView extends FrameLayout {

    public static final String TAG = "AcsLoadingView"; //日志的tag

    public GifView mLoadingAnimation;
    public  ProgressBar mLoadingProgress;
    public GifView mLoadingThumb;
    public  TextView mLoadingProgressText;
    public  LinearLayout mLoadingProgressTextContainer;

    /**
     * Top of the progress value range in ms; the animation runs 200 ms shorter, so the default
     * 1000 is covered in 800 ms.
     */
    public int delayMillis = 1*1000; //总时长
    /**
     * Length in ms of the alpha fade-out.
     */
    public int mStopDuration = 300; //淡出动画时长
    public ValueAnimator mProgressAnimator;
    public Handler mHandler;
    public boolean mFastLaunch = true;
    /**
     * Cleared on each start and set by onFinishLoading; while false, the animator may pause at
     * 30%.
     */
    public volatile AtomicBoolean mPlayerIsStreaming = new AtomicBoolean(false);
    /**
     * Keeps the pause at 30% to a single time until onFinishLoading or onError clears it.
     */
    public volatile AtomicBoolean mPaused  = new AtomicBoolean(false);

    public int getLayoutResId() {
        return R.layout.streamsdk_view_loading;
    }

    public void findViews(View layoutView) {
        mLoadingAnimation = (GifView) layoutView.findViewById(R.id.loading_animation);
        mLoadingProgressTextContainer = (LinearLayout) layoutView.findViewById(R.id.loading_progress_text_container);
        mLoadingProgress = (ProgressBar) layoutView.findViewById(R.id.loading_progress);
        mLoadingThumb = (GifView) layoutView.findViewById(R.id.loading_thumb);
        mLoadingProgressText = (TextView) layoutView.findViewById(R.id.loading_progress_text);
    }

    public void setStartDuration(int duration) {
        delayMillis = duration;
    }

    public void setStopDuration(int duration) {
        mStopDuration = duration;
    }

    public CloudAppLoadingView(Context context) {
        this(context, null);
    }

    public CloudAppLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloudAppLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void initViews(Context context) {
        setBackgroundResource(R.drawable.streamsdk_loading_background);
        // Inflates the layout into this view and binds the child views in the constructor, before
        // any loading call.
        View loadingView = View.inflate(context, getLayoutResId(), this);
        findViews(loadingView);
    }

    public void setHandler( Handler handler) {
        this.mHandler = handler;
    }

    private void startProgressAnimation() {
        // Value range 0 to delayMillis, played over 200 ms less than that range.
        mProgressAnimator = ValueAnimator.ofInt(0, delayMillis);
        mProgressAnimator.setDuration(delayMillis - 200);

        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    int animatedValue = (int) animation.getAnimatedValue();
                    float percent = (float) animatedValue / delayMillis;
                    // Whole percent for both the bar and the label; 250 of 1000 gives 25 and the
                    // text "25%".
                    int progress = (int) ((float) animatedValue / delayMillis * 100);
                    mLoadingProgress.setProgress(progress);
                    mLoadingProgressText.setText((int)(progress) + "%");
                    // Places the thumb's center at the progress point: with a 400 px bar, a 40 px
                    // thumb and 0.25, this gives 100 - 20 = 80. Early on the result is negative
                    // (0.04 gives 16 - 20 = -4), and the update returns before moving the thumb or
                    // checking fast launch.
                    int progressValue = (int) (percent * mLoadingProgress.getWidth()) - mLoadingThumb.getWidth()/2;
                    if (progressValue < 0) {
                        return;
                    }
                    mLoadingThumb.setX(progressValue);
                    if (isFastLaunch()) {
                        int moved = (int) ((float) animatedValue / delayMillis * 100);
                        Log.info(TAG, "===progressValue====" + progressValue);
                        // Once progress reaches 30% and the player is not yet streaming, the
                        // animator is held until onFinishLoading resumes it.
                        if (moved >= 30 && !mPlayerIsStreaming.get() && !mPaused.get()) {
                            mProgressAnimator.pause();
                            mPaused.set(true);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mProgressAnimator.start();
    }

    public void onStartLoading() {
        setVisibility(VISIBLE);
        // Restores visibility and full alpha, because an earlier fade leaves the view GONE at
        // alpha 0.
        setAlpha(1.0F);
        mPlayerIsStreaming.set(false);
        if (mLoadingAnimation != null) {
            mLoadingAnimation.play();
        }
        startProgressAnimation();
    }

    private void delayStopAnimation() {
        stopLoadingAnimation();
    }

    /**
     * Empty hook that runs after the fade-out has hidden the view and messaged the handler.
     */
    public void onFinishAnimationEnd() {

    }

    private void stopLoadingAnimation() {
        if (mLoadingAnimation != null) {
            // Freezes the GIF before the fade, so it stops redrawing while the view disappears.
            mLoadingAnimation.pause();
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 1.0F, 0.0F)
                .setDuration(mStopDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                CloudAppLoadingView.this.setVisibility(GONE);
                showFloatMenu();
                onFinishAnimationEnd();
            }
        });
        animator.start();
    }

    public void onFinishLoading() {
        // Sets streaming and clears the pause flag before resuming, so the resumed updates run
        // past 30% without pausing again.
        mPlayerIsStreaming.set(true);
        mPaused.set(false);
        if (isFastLaunch() && mProgressAnimator != null) {
            Log.info(TAG, "==========resume=========");
            mProgressAnimator.resume();
        }
    }

    private void showFloatMenu() {

        if (mHandler != null) {
            // 通知显示悬浮菜单
            mHandler.obtainMessage(5013).sendToTarget();
        } else {
            Log.info(TAG, " ===== showFloatMenu mHandler is null ==== ");
        }
    }

    /**
     * Outside fast-launch mode the fade starts at once, and the progress animator keeps running
     * underneath it.
     */
    public void startLoading() {
        onStartLoading();
        if (!isFastLaunch()) {
            delayStopAnimation();
        }

    }

    public void finishLoading() {
        Log.info(TAG, "==========finishLoading=========");
        onFinishLoading();
        // Outside fast-launch mode startLoading has already run the fade-out.
        if (isFastLaunch()) {
            delayStopAnimation();
        }
    }

    /**
     * Hides at once with no fade and cancels a running progress animator.
     */
    public void onError(String error) {
        setVisibility(GONE);
        mPaused.set(false);
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
    }

    /**
     * Cancels only the progress animator; a running fade still completes.
     */
    public void onDetached() {
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
    }


    public boolean isFastLaunch() {
        return mFastLaunch;
    }

    public void setFastLaunch(boolean fastLaunch) {
        this.mFastLaunch = fastLaunch;
    }
}
