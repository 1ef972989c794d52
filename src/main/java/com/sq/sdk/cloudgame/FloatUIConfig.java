package com.sq.sdk.cloudgame;

import android.graphics.drawable.Drawable;
import android.util.Size;

/**
 * The player's float button and menu. The drawables, when set (they may arrive after start), win
 * over the resource ids; the menu layout's customizeViewIds go to ICloudSdkListener.onMenuClick.
 */
public class FloatUIConfig {
    public int floatIconResId;
    public int[] floatBtnNetRTTImgResId;
    public Drawable floatIconDrawable;
    public Drawable[] floatBtnNetRTTImgDrawables;
    /**
     * False keeps the float button hidden, so the menu cannot be opened; the default is false.
     */
    public boolean isAutoOpenFloatWindow;
    public boolean enableBlurBackground;
    /**
     * The menu's FrameLayout gravity; 0 sets none, which puts the menu at the top left.
     */
    public int floatMenuGravity;
    /** x, y of the button, in dp. */
    public int[] floatIconLocation;
    public int floatMenuLayoutResId;
    public String[] menuNetRTTColors;
    public IFloatUIEventListener floatUIEventListener;
    public int[] customizeViewIds;
    public Size floatBtnSize;
}
