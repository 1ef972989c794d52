/*
 * Loading overlay that shows a blurred screenshot behind a spinning image and a text label. When
 * the base class starts loading, the spinner starts at once if no screenshot has been set.
 * Otherwise a runnable starts it after showLoadingDelay ms, so a quick launch shows only the
 * screenshot. onFinishLoading stops and hides the spinner and drops any pending start. The
 * screenshot is given by file path or by bitmap, blurred with radius 24, and kept for
 * getBlurBackgroundBitmap.
 */
package com.zallevan.client.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravex.cloudphone.R;

/**
 * 带模糊截图背景的启动loading页
 */
public class CloudAppBlurLoadingView extends BaseStartLoadingView {

    /**
     * Wait in ms before the spinner appears when a screenshot is shown; it is read when loading
     * starts, so changes after that have no effect on the current run.
     */
    public long showLoadingDelay = 2 * 1000;
    public ImageView screenThumb;
    public ImageView loadingImage;
    public ObjectAnimator rotationAnimator;
    public TextView loadingText;
    public Bitmap blurBitmap;

    @Override
    public Bitmap getBlurBackgroundBitmap() {
        return blurBitmap;
    }

    public CloudAppBlurLoadingView(Context context) {
        super(context);
    }

    public CloudAppBlurLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloudAppBlurLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.streamsdk_blur_view_loading;
    }

    @Override
    public void findViews(View layoutView) {
        initViews(layoutView.getContext(), layoutView);
    }

    /**
     * The three views are found during the base constructor; these fields have no initializers, so
     * the values survive subclass construction.
     */
    public void initViews(Context ctx, View loadingView) {
        screenThumb = (ImageView) loadingView.findViewById(R.id.screen_thumb);
        loadingImage = (ImageView) loadingView.findViewById(R.id.loading_image);
        loadingText = (TextView) loadingView.findViewById(R.id.loading_text);
    }


    @Override
    public void notifyStartLoading() {
        onStartLoading();
    }

    @Override
    public void notifyLoadingProgress(float percentage, int progress) {

    }

    @Override
    public void notifyEndLoading() {

    }

    @Override
    public void notifyStopLoading() {

    }

    public void onStartLoading() {

        // A thumbnail with no drawable means no screenshot was set, so the spinner is shown right
        // away.
        if (screenThumb.getDrawable() == null) {
            startRotation();
        } else {
            loadingImage.postDelayed(showLoadingRunnable, showLoadingDelay);
        }
    }

    private void startRotation() {
        loadingImage.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        // One full turn per 1000 ms, restarting forever until onFinishLoading cancels it.
        rotationAnimator = ObjectAnimator.ofFloat(loadingImage, "rotation", 0, 360);
        rotationAnimator.setDuration(1000);
        rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.start();
    }


    @Override
    public void onFinishLoading() {
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
        loadingImage.setVisibility(View.INVISIBLE);
        loadingText.setVisibility(View.INVISIBLE);
        // Removes the delayed start, so a finish that comes before the delay ends never shows the
        // spinner.
        loadingImage.removeCallbacks(showLoadingRunnable);
    }

    public Runnable showLoadingRunnable = new Runnable() {

        @Override
        public void run() {
            startRotation();
        }
    };

    public void setScreenThumb(String screenThumbPath) {
        // Empty or null paths are only logged. BitmapFactory.decodeFile returns null for a file it
        // cannot decode, and that null is passed on.
        if (TextUtils.isEmpty(screenThumbPath)) {
            Log.d("CloudAppBlurLoadingView", " setScreenThumb screenThumbPath is null");
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(screenThumbPath);
        setScreenThumb(bitmap);
    }

    public void setScreenThumb(Bitmap screenThumbBitmap) {
        // Returns early if the thumbnail view has not been found yet.
        if (screenThumb == null) {
            Log.e("CloudAppBlurLoadingView", "The mScreenThumb has not init return");
            return;
        }
        // Blurs with radius 24; if the blur returns null, the unblurred bitmap is shown and kept
        // instead.
        Bitmap bitmap = blurBP(getContext(), screenThumbBitmap, 24);
        if (bitmap != null) {
            screenThumb.setImageBitmap(bitmap);
            blurBitmap = bitmap;
        } else {
            screenThumb.setImageBitmap(screenThumbBitmap);
            blurBitmap = screenThumbBitmap;
        }
    }

    public long getShowLoadingDelay() {
        return showLoadingDelay;
    }

    public void setShowLoadingDelay(long delayTime) {
        showLoadingDelay = delayTime;
    }
}
