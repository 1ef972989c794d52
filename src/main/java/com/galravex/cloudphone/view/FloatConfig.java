package com.galravex.cloudphone.view;

import com.galravex.cloudphone.bean.SDKLoginResultBean;

import common.ui.util.DimensionUtil;

/**
 * Floating icon config class.
 * Holds configuration for the floating icon, can be created from SDKLoginResultBean.
 */
public class FloatConfig {

    // Fields from the original bean, with default values
    public int size = DimensionUtil.dp2px(54.0f); // Default size set to 54dp
    public String iconUrl;
    public boolean isLeft = true;
    public boolean isHide;
    
    // Properties with default values
    public float position = 0.1f;
    /**
     * Scales and alphas are multipliers applied per state. The defaults leave the highlighted
     * state unchanged and the collapsed state at half opacity.
     */
    public float highlightScale = 1.0f;
    public float collapseScale = 1.0f;
    public float collapsedVisibleScale = 0.5f;
    public float highlightAlpha = 1.0f;
    public float collapseAlpha = 0.5f;
    public long autoCollapseDelayMillis = 3000;

    /**
     * Static factory method to create a FloatConfig from the API response bean.
     *
     * @param configBean The bean from the login response. Can be null.
     * @return A new instance of FloatConfig.
     */
    public static FloatConfig fromBean(SDKLoginResultBean.FloatConfigBean configBean) {
        // With no bean, iconUrl stays null. With a bean, a missing URL becomes an empty string, so
        // callers must handle both.
        if (configBean == null) {
            return new FloatConfig(); // return default config if bean is null
        }
        // A non-null bean is read field by field, and each absent value falls back to a default.
        // The size fallback is 60, passed through dp2px, so it is not the 54dp the field starts
        // with when the bean is null.
        return new Builder()
                .size(configBean.getInitSize() != null ? configBean.getInitSize().intValue() : 60)
                .isLeft(!Boolean.FALSE.equals(configBean.isLeft()))
                .position(configBean.getPosition() != null ? configBean.getPosition().floatValue() : 0.1f)
                .highlightScale(configBean.getHighLightScale() != null ? configBean.getHighLightScale().floatValue() : 1.0f)
                .collapseScale(configBean.getCollapseScale() != null ? configBean.getCollapseScale().floatValue() : 1.0f)
                .collapsedVisibleScale(configBean.getCollapsedVisibleScale() != null ? configBean.getCollapsedVisibleScale().floatValue() : 0.5f)
                .highlightAlpha(configBean.getHighLightAlpha() != null ? configBean.getHighLightAlpha().floatValue() : 1.0f)
                .collapseAlpha(configBean.getCollapseAlpha() != null ? configBean.getCollapseAlpha().floatValue() : 0.5f)
                .autoCollapseDelayMillis(configBean.getAutoCollapseDelayMillis() != null ? configBean.getAutoCollapseDelayMillis().intValue() : 3000L)
                .iconUrl(configBean.getIconUrl() != null ? configBean.getIconUrl() : "")
                .isHide(Boolean.TRUE.equals(configBean.isHide()))
                .build();
    }


    /**
     * Builder class for creating instances of FloatConfig.
     */
    public static final class Builder {
        /**
         * The builder holds one instance and returns that same instance from build(), so calling a
         * setter after build() still changes a config already handed out.
         */
        private final FloatConfig config = new FloatConfig();

        /**
         * @param size size 设置图标初始的直径。
         * @return 返回Builder对象。
         */
        public Builder size(int size) {
            // The value is taken as dp and converted here. A pixel value passed in would be scaled
            // a second time.
            config.size = DimensionUtil.dp2px(size);
            return this;
        }

        /**
         * @param isLeft isLeft 设置图标靠左还是靠右。
         * @return 返回Builder对象。
         */
        public Builder isLeft(boolean isLeft) {
            config.isLeft = isLeft;
            return this;
        }

        /**
         * @param position 提供一个相对位置（如 0.1），而不是固定的像素值。
         * @return 返回Builder对象。
         */
        public Builder position(float position) {
            config.position = position;
            return this;
        }

        /**
         * @param highlightScale 设置控件高亮状态下的尺寸比例（例如 1.2）。
         * @return 返回Builder对象。
         */
        public Builder highlightScale(float highlightScale) {
            config.highlightScale = highlightScale;
            return this;
        }

        /**
         * @param collapseScale 设置控件收起状态下的尺寸比例（例如 0.8）。
         * @return 返回Builder对象。
         */
        public Builder collapseScale(float collapseScale) {
            config.collapseScale = collapseScale;
            return this;
        }

        /**
         * @param collapsedVisibleScale 收起状态下展示的部分占整体的比例
         * @return 返回Builder对象。
         */
        public Builder collapsedVisibleScale(float collapsedVisibleScale) {
            config.collapsedVisibleScale = collapsedVisibleScale;
            return this;
        }

        /**
         * @param highlightAlpha 设置控件高亮状态下的透明度（例如 1.0）。
         * @return 返回Builder对象。
         */
        public Builder highlightAlpha(float highlightAlpha) {
            config.highlightAlpha = highlightAlpha;
            return this;
        }

        /**
         * @param collapseAlpha 设置控件收起状态下的透明度（例如 0.5）。
         * @return 返回Builder对象。
         */
        public Builder collapseAlpha(float collapseAlpha) {
            config.collapseAlpha = collapseAlpha;
            return this;
        }

        /**
         * @param autoCollapseDelayMillis 默认3s。
         * @return 返回Builder对象。
         */
        public Builder autoCollapseDelayMillis(long autoCollapseDelayMillis) {
            // A value of 3000 means the icon collapses three seconds after the delay starts.
            config.autoCollapseDelayMillis = autoCollapseDelayMillis;
            return this;
        }

        /**
         * @param iconUrl iconUrl 设置icon的Url
         * @return 返回Builder对象。
         */
        public Builder iconUrl(String iconUrl) {
            config.iconUrl = iconUrl;
            return this;
        }

        /**
         * @param isHide isHide 设置是否隐藏图标。
         * @return 返回Builder对象。
         */
        public Builder isHide(boolean isHide) {
            config.isHide = isHide;
            return this;
        }

        /**
         * Builds and returns the FloatConfig instance.
         *
         * @return The constructed FloatConfig object.
         */
        public FloatConfig build() {
            return config;
        }
    }
}
