package sdk.game.core.util;

import android.content.Context;

public final class ScreenUtil {
    private ScreenUtil() {
    }

    /** The width of the context's display in pixels. */
    public static int getScreenWidth(Context context) {
        // This is the width in the current orientation, so it changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
