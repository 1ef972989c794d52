package com.galravex.lib.util.deviceutils;

import android.content.res.Resources;
import android.graphics.Color;

/**
 * dp to px with the system's display density (no Context needed, so static initialisers may use
 * it), under every name its callers use, and colour parsing. common.ui.util.DimensionUtil is the
 * same class for the callers that import that name.
 */
public class GMSizeUtils {

    public static int dp2px(float dp) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 + 0.5, which gives
        // 28 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(float dp) {
        return dp2px(dp);
    }

    public static int dp(float dp) {
        return dp2px(dp);
    }

    /** "#RRGGBB" or "#AARRGGBB" (or a colour name); defaultColor when it can't be read. */
    public static int parseColor(String hex, int defaultColor) {
        try {
            // Unknown colour text throws IllegalArgumentException and null text throws a runtime
            // exception; both give defaultColor.
            return Color.parseColor(hex);
        } catch (RuntimeException e) {
            return defaultColor;
        }
    }
}
