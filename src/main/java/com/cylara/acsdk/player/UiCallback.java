package com.cylara.acsdk.player;

import android.view.MotionEvent;
import android.view.View;

/** The player UI's hook on touches of the video view. */
public interface UiCallback {
    void onTouch(View view, MotionEvent event);
}
