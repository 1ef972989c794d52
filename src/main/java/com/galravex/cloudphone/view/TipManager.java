/*
 * Shows one tip popup, text or image, beside a floating icon and slides it in and out from the
 * icon's side. showTip inflates a view for the requested type when needed, styles it from the
 * current TipConfig, shows the popup and animates it in. updateTipPosition then moves it beside
 * the icon and records the side in isLeft, which sets the slide direction. hideTip slides the tip
 * out and clears every view reference, so the next showTip inflates afresh.
 */
package com.galravex.cloudphone.view;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Locale;

import com.galravex.cloudphone.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import sdk.core.ui.listener.OnTipClickListener;

public class TipManager {

    public enum TipType {TEXT, IMAGE}

    private final Activity activity;
    private PopupWindow popupWindow;
    private View tipView;
    private TextView tipTextView;
    private ImageView tipImageView;
    private OnTipClickListener onTipClickListener;

    /**
     * Stays true from inflation until the hide animation's end action runs, so it is still true
     * while the tip slides out.
     */
    private boolean isShown = false;
    private TipType currentType = null;
    private boolean isLeft = true;

    private TipConfig tipConfig;

    public TipManager(Activity activity) {
        this.activity = activity;
        this.tipConfig = new TipConfig();
    }

    public void hideTip() {
        animateHideTip();
    }

    /**
     * Dismisses any previous popup first; text styling is applied only here, so a TipConfig set
     * later reaches width, colour, size and padding only on the next inflation.
     */
    private void inflateTipView(TipType type) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (type == TipType.TEXT) {
            tipView = LayoutInflater.from(activity).inflate(R.layout.tip_bubble_layout, null);
            tipTextView = tipView.findViewById(R.id.tipText);
            tipTextView.setMaxWidth(tipConfig.maxTextWidth);
            tipTextView.setEllipsize(TextUtils.TruncateAt.END);
            tipTextView.setLines(1);
            tipTextView.setTextColor(tipConfig.textColor);
            tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tipConfig.textSizeSp);
            tipView.setPadding(tipConfig.textViewPaddingH, tipConfig.textViewPaddingV, tipConfig.textViewPaddingH, tipConfig.textViewPaddingV);
        } else { // IMAGE
            tipView = LayoutInflater.from(activity).inflate(R.layout.tip_image_layout, null);
            tipImageView = tipView.findViewById(R.id.tipsImage);
        }
        // The listener field is read at click time, so setOnTipClickListener works before or after
        // inflation.
        tipView.setOnClickListener(v -> {
            if (onTipClickListener != null) onTipClickListener.onTipClick();
        });
        popupWindow = new PopupWindow(tipView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setClippingEnabled(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(null);
        isShown = true;
        currentType = type;
    }

    public void showTip(String content, TipType type) {
        // Reuses the current view when the type matches; a pending hide is then undone, because
        // animateShowTip cancels it and a cancelled ViewPropertyAnimator skips its end action.
        if (this.currentType != type || tipView == null || popupWindow == null) {
            inflateTipView(type);
        }

        if (type == TipType.TEXT && tipTextView != null) {
            tipTextView.setText(content);
            GradientDrawable background = new GradientDrawable();
            background.setColor(tipConfig.backgroundColor);
            background.setCornerRadius(tipConfig.cornerRadius);
            background.setStroke((int) tipConfig.borderWidth, tipConfig.borderColor);
            tipView.setBackground(background);
        } else if (type == TipType.IMAGE && tipImageView != null) {
            if (tipConfig.imageBackgroundColor != 0) {
                GradientDrawable background = new GradientDrawable();
                background.setColor(tipConfig.imageBackgroundColor);
                background.setCornerRadius(tipConfig.cornerRadius);
                background.setStroke((int) tipConfig.borderWidth, tipConfig.borderColor);
                tipView.setBackground(background);
            }
            // GIFs are recognised only by a case-insensitive ".gif" suffix; content must be
            // non-null for IMAGE.
            if (content.toLowerCase(Locale.ROOT).endsWith(".gif")) {
                // Requests use the application context, so they are not bound to the Activity's
                // lifecycle.
                RequestManager requestManager = Glide.with(activity.getApplicationContext());
                requestManager.asGif().load(content).override(tipConfig.imageWidth, tipConfig.imageHeight).into(tipImageView);
            } else {
                RequestBuilder<android.graphics.drawable.Drawable> request = Glide.with(activity.getApplicationContext()).load(content).override(tipConfig.imageWidth, tipConfig.imageHeight);
                // A 300 ms cross-fade from the placeholder to the image.
                DrawableTransitionOptions transitionOptions = DrawableTransitionOptions.withCrossFade(300);
                request = request.transition(transitionOptions);
                request.into(tipImageView);
            }
        }

        // Shown at 0,0 of the decor view until updateTipPosition moves it beside the icon.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        animateShowTip();
    }

    private void animateHideTip() {
        if (tipView == null || popupWindow == null) return;
        tipView.animate().cancel();
        // Moves the tip its own width toward the icon side while fading; for example, a 120 px tip
        // on the left ends at -120.
        int targetTranslation = isLeft ? -tipView.getWidth() : tipView.getWidth();
        tipView.animate().translationX(targetTranslation).alpha(0f).setDuration(250).withEndAction(() -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            isShown = false;
            currentType = null;
            popupWindow = null;
            tipView = null;
            tipTextView = null;
            tipImageView = null;
        }).start();
    }

    private void animateShowTip() {
        if (tipView == null) return;
        tipView.animate().cancel();
        tipView.setAlpha(0f);
        tipView.setTranslationX(0f);
        // Posted so the width is read after layout; before layout getWidth can be 0, and the tip
        // would not start off to the side.
        tipView.post(() -> {
            int startTranslation = isLeft ? -tipView.getWidth() : tipView.getWidth();
            tipView.setTranslationX(startTranslation);
            tipView.animate().translationX(0f).alpha(1f).setDuration(250).start();
        });
    }

    /**
     * 设计上，当容器靠左时，主气泡应该显示在图标的右侧。
     * 当容器靠右时，主气泡应该显示在图标的左侧。
     *
     * @param iconX      图标的X坐标
     * @param iconY      图标的Y坐标
     * @param isLeftAlign 容器是否在屏幕左侧
     * @param iconWidth  图标的宽度
     */
    public void updateTipPosition(int iconX, int iconY, boolean isLeftAlign, int iconWidth) {
        if (!isShown || popupWindow == null || tipView == null) return;

        this.isLeft = isLeftAlign;
        // Measured unspecified so the width is known even before the popup's layout pass.
        tipView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int tipWidth = tipView.getMeasuredWidth();

        // 靠左时放在图标右侧，靠右时放在图标左侧，注意正负号
        int marginToUse = isLeftAlign ? tipConfig.marginLeft : tipConfig.marginRight;
        // Example: on the left, iconX 20, iconWidth 150 and marginLeft 24 give x 194; on the
        // right, iconX 900, tipWidth 200 and marginRight 24 give x 676.
        int x = isLeftAlign ? iconX + iconWidth + marginToUse : iconX - tipWidth - marginToUse;

        int y = iconY - tipConfig.marginBottom;

        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
        } else {
            // Passing -1 for width and height keeps the popup's current size.
            popupWindow.update(x, y, -1, -1);
        }
    }

    public boolean isTipShown() {
        return isShown;
    }

    public void setOnTipClickListener(OnTipClickListener listener) {
        this.onTipClickListener = listener;
    }

    /**
     * Expects a non-null config, since inflateTipView and showTip read its fields directly.
     */
    public void setTipConfig(TipConfig config) {
        this.tipConfig = config;
    }
}
