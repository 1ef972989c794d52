/*
 * Holds the styling and layout values for a tip bubble, text or image, as public fields with fixed
 * defaults, plus a Builder that overwrites them one by one. Size setters pass dp values through
 * DimensionUtil.dp2px before storing. Colour setters parse a hex string through
 * DimensionUtil.parseColor, using the field's own default as the fallback.
 */
package com.galravex.cloudphone.view;

import android.graphics.Color;

import common.ui.util.DimensionUtil;

public class TipConfig {
    // --- 通用配置 ---
    public int type = 0;
    public String content = "";
    public int marginLeft = 0;      // 靠左时与图标的间距
    public int marginRight = 0;     // 靠右时与图标的间距
    public int marginBottom = 0;

    // --- 文字样式 ---
    public int textColor = Color.WHITE;
    public float textSizeSp = 14f;
    public int maxTextWidth = DimensionUtil.dp2px(100f);
    public int textViewPaddingH = DimensionUtil.dp2px(4f);
    public int textViewPaddingV = DimensionUtil.dp2px(2f);

    // --- 背景和边框 ---
    public int backgroundColor = Color.BLACK;
    public int borderColor = Color.TRANSPARENT;
    /**
     * Stored as a float, but TipManager casts it to int for the stroke, so a fractional width is
     * dropped.
     */
    public float borderWidth = 0f;
    public float cornerRadius = DimensionUtil.dp2px(8f);

    // --- 图片专属配置 ---
    public int imageBackgroundColor;
    public int imageWidth = DimensionUtil.dp2px(50f);
    public int imageHeight = DimensionUtil.dp2px(30f);

    public TipConfig() {
    }

    public static class Builder {
        /**
         * Builder writes into the one TipConfig made in its constructor, and build returns that
         * same instance, so setters called after build still change the returned config.
         */
        private final TipConfig config;

        public Builder() {
            this.config = new TipConfig();
        }

        // 通用配置
        public Builder content(String content) {
            config.content = content;
            return this;
        }

        public Builder marginLeft(int dp) {
            config.marginLeft = DimensionUtil.dp2px(dp);
            return this;
        }

        public Builder marginRight(int dp) {
            config.marginRight = DimensionUtil.dp2px(dp);
            return this;
        }

        public Builder marginBottom(int dp) {
            config.marginBottom = DimensionUtil.dp2px(dp);
            return this;
        }

        // 文字样式
        public Builder textColor(String hexColor) {
            config.textColor = DimensionUtil.parseColor(hexColor, Color.WHITE);
            return this;
        }

        public Builder textSizeSp(float sp) {
            config.textSizeSp = sp;
            return this;
        }

        public Builder maxTextWidth(int dp) {
            config.maxTextWidth = DimensionUtil.dp2px(dp);
            return this;
        }

        public Builder textViewPaddingH(int dp) {
            config.textViewPaddingH = DimensionUtil.dp2px(dp);
            return this;
        }

        public Builder textViewPaddingV(int dp) {
            config.textViewPaddingV = DimensionUtil.dp2px(dp);
            return this;
        }

        // 背景和边框
        public Builder backgroundColor(String hexColor) {
            config.backgroundColor = DimensionUtil.parseColor(hexColor, Color.BLACK);
            return this;
        }

        public Builder borderColor(String hexColor) {
            config.borderColor = DimensionUtil.parseColor(hexColor, Color.TRANSPARENT);
            return this;
        }

        public Builder borderWidth(float dp) {
            config.borderWidth = DimensionUtil.dp2px(dp);
            return this;
        }

        public Builder cornerRadius(float dp) {
            config.cornerRadius = DimensionUtil.dp2px(dp);
            return this;
        }

        // 图片
        public Builder imageBackgroundColor(String hexColor) {
            // Unlike the other colour setters, the fallback here is 0, so a failed parse leaves
            // the image with no added background.
            config.imageBackgroundColor = DimensionUtil.parseColor(hexColor, 0);
            return this;
        }

        /**
         * TipManager passes both values to Glide's override as the target size of the loaded
         * image.
         */
        public Builder imageSize(int widthDp, int heightDp) {
            config.imageWidth = DimensionUtil.dp2px(widthDp);
            config.imageHeight = DimensionUtil.dp2px(heightDp);
            return this;
        }

        public TipConfig build() {
            return config;
        }
    }
}
