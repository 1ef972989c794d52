package com.sq.sdk.cloudgame.widget.helper;

import android.view.View;
import android.view.Window;

public class ViewHelper {
    /** Full screen without the navigation bar; a swipe shows it for a moment. */
    public static void hideNavigation(Window window) {
        // The LAYOUT flags keep the content laid out behind the bars, so it does not shift when a
        // swipe shows them.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
