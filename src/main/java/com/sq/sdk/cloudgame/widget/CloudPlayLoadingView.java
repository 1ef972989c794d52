/*
 * Loading screen built on BaseStartLoadingView. It names its layout, binds the child views in
 * findViews, and reacts to start, stop and progress notifications. The icon and the progress thumb
 * each come as a GIF view and a PNG view; choosing a PNG hides the GIF twin. Progress updates move
 * the visible thumb along the bar. Setters null-check their view, so calls made before findViews
 * do nothing. notifyLoadingProgress has no such checks and needs findViews to have run.
 */
package com.sq.sdk.cloudgame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallevan.client.widget.BaseStartLoadingView;
import com.zallevan.client.widget.GifView;
import com.sq.sdk.cloudgame.Log;
import com.galravex.cloudphone.R;

public class CloudPlayLoadingView extends BaseStartLoadingView {
    public static final String TAG = "CloudPlayLoadingView";

    /**
     * Animated icon; notifyStartLoading plays it and notifyStopLoading pauses it.
     */
    public GifView mLoadingIconGif;
    public RCImageView mLoadingIconPng;
    public TextView mLoadingTipsText;

    public ProgressBar mLoadingProgressBar;
    /**
     * Thumb that rides along the bar; notifyLoadingProgress positions it only while it is VISIBLE.
     */
    public GifView mLoadingProgressThumbGif;
    public RCImageView mLoadingProgressThumbPng;
    public TextView mLoadingProgressText;

    public CloudPlayLoadingView(Context context) {
        this(context, null);
    }

    public CloudPlayLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloudPlayLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void findViews(View rootView) {
        // Views are looked up through this view's own findViewById, so the ids must exist in the
        // layout from getLayoutResId. A missing id leaves its field null.
        mLoadingIconGif = (GifView) findViewById(R.id.sq_cloudplayer_loading_view_gif_icon);
        mLoadingTipsText = (TextView) findViewById(R.id.sq_cloudplayer_loading_view_tips);

        mLoadingProgressBar = (ProgressBar) findViewById(R.id.sq_cloudplayer_loading_view_progressbar);
        mLoadingProgressThumbGif = (GifView) findViewById(R.id.sq_cloudplayer_loading_view_progress_gif_thumb);
        mLoadingProgressText = (TextView) findViewById(R.id.sq_cloudplayer_loading_view_loading_progress_text);

        mLoadingIconPng = (RCImageView) findViewById(R.id.sq_cloudplayer_loading_view_png_icon);
        mLoadingProgressThumbPng = (RCImageView) findViewById(R.id.sq_cloudplayer_loading_view_progress_png_thumb);
        Log.d(TAG, "findViews done");
    }

    @Override
    public int getLayoutResId() {
        // Layout holding every id that findViews looks up.
        return R.layout.unisdk_view_cloudplay_loading;
    }

    @Override
    public void notifyEndLoading() {
        Log.i(TAG, "===notifyEndLoading ====");

    }

    /**
     * progress is the whole percent shown on the bar and as text, while progressRatio is the
     * fraction of bar width used to place the thumb.
     */
    @Override
    public void notifyLoadingProgress(float progressRatio, int progress) {
        mLoadingProgressBar.setProgress(progress);
        mLoadingProgressText.setText(progress + "%");

        if(mLoadingProgressThumbGif != null && mLoadingProgressThumbGif.getVisibility() == VISIBLE) {
            // Thumb center is put at the progress point. Example: bar 400 px, ratio 0.5, thumb 40
            // px gives 200 − 20 = 180.
            int ratio = (int) (mLoadingProgressBar.getWidth() * progressRatio);
            int x = ratio - mLoadingProgressThumbGif.getWidth() / 2;
            // Near the start the left edge would go negative, so the thumb stays put. The return
            // leaves the whole method, so the PNG thumb is not moved on that call either.
            if (x < 0) {
                return;
            }
             mLoadingProgressThumbGif.setX(x);
        }
        if(mLoadingProgressThumbPng != null && mLoadingProgressThumbPng.getVisibility() == VISIBLE) {
            int ratio = (int) (mLoadingProgressBar.getWidth() * progressRatio);
            int x = ratio - mLoadingProgressThumbPng.getWidth() / 2;
            if (x < 0) {
                return;
            }
            mLoadingProgressThumbPng.setX(x);
        }
    }


    @Override
    public void notifyStartLoading() {
        if (mLoadingIconGif != null) {
            mLoadingIconGif.play();
        }
    }

    @Override
    public void notifyStopLoading() {
        if (mLoadingIconGif != null) {
            mLoadingIconGif.pause();
        }
    }

    public void setLoadingGifIcon(int resId) {
        if (mLoadingIconGif != null) {
            Log.d(TAG, "setLoadingIcon " + resId);
            mLoadingIconGif.setGif(resId);
        }
    }

    /**
     * Only the GIF is hidden here; the PNG view's own visibility is left as the layout sets it.
     */
    public void setLoadingPngIcon(int resId) {
        if (mLoadingIconPng != null) {
            Log.d(TAG, "setLoadingIcon " + resId);
            if(mLoadingIconGif != null) {
                mLoadingIconGif.setVisibility(GONE);
            }
            mLoadingIconPng.setImageResource(resId);
        }
    }

    public void setLoadingProgressGifThumb(int resId) {
        if (mLoadingProgressThumbGif != null) {
            Log.d(TAG, "setLoadingProgressThumb " + resId);
            mLoadingProgressThumbGif.setGif(resId);
        }
    }

    /**
     * Same swap as setLoadingPngIcon, for the progress thumb. The PNG thumb's position is then
     * updated only while it is VISIBLE.
     */
    public void setLoadingProgressPngThumb(int resId) {
        if (mLoadingProgressThumbPng != null) {
            Log.d(TAG, "setLoadingProgressThumb " + resId);
            if(mLoadingProgressThumbGif != null) {
                mLoadingProgressThumbGif.setVisibility(GONE);
            }
            mLoadingProgressThumbPng.setImageResource(resId);
        }
    }

    /**
     * Any later notifyLoadingProgress call overwrites this text with the "N%" form.
     */
    public void setLoadingProgressText(String text) {
        if (mLoadingProgressText != null) {
            Log.d(TAG, "setLoadingText " + text);
            mLoadingProgressText.setText(text);
        }
    }

    public void setLoadingText(String text) {
        if (mLoadingTipsText != null) {
            Log.d(TAG, "setLoadingText " + text);
            mLoadingTipsText.setText(text);
        }
    }

    public void setLoadingTextColor(int colorRes) {
        if (mLoadingTipsText != null) {
            Log.d(TAG, "setLoadingTextColor " + colorRes);
            // colorRes is a color resource id, not a color value; it is resolved through this
            // view's resources.
            mLoadingTipsText.setTextColor(getResources().getColor(colorRes));
        }
    }


    public void setLoadingTextSize(int sp) {
        if (mLoadingTipsText != null) {
            // The value is taken as scaled pixels, so it follows the user's font-size setting.
            mLoadingTipsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

}
