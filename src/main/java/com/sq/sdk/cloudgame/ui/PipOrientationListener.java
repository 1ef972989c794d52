/*
 * Adjusts the picture-in-picture window to how the device is held. It turns the sensor angle into
 * portrait or landscape and, on Android O and later while in PiP mode, sets the aspect ratio to
 * 9:16 or 16:9.
 */
package com.sq.sdk.cloudgame.ui;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Rational;
import android.view.OrientationEventListener;

/**
 *  画中画屏幕方向监听器
 *  画中画状态下根据设备方向调整画中画窗口的宽高比
 */
public class PipOrientationListener extends OrientationEventListener  {
    public final CloudPlayerActivity activity;

    public PipOrientationListener(CloudPlayerActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // OrientationEventListener reports -1 when no angle can be read, for example when the
        // device lies flat; the last ratio is kept.
        if (orientation == -1) {
            return;
        }
        int requestedOrientation = Configuration.ORIENTATION_PORTRAIT;
        // Angles 46 to 314 count as landscape, so 90 and 270 give 16:9, and so does 180 (upside
        // down); 0 to 45 and 315 to 359 give 9:16.
        if (orientation > 45 && orientation < 315) {
            requestedOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            requestedOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (activity.isInPictureInPictureMode()) {
                    int aspectX = 9;
                    int aspectY = 16;
                    if (requestedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        aspectX = 16;
                        aspectY = 9;
                    }
                    PictureInPictureParams mPictureInPictureParams = new PictureInPictureParams.Builder().setAspectRatio(
                            new Rational(aspectX, aspectY))
                            .build();
                    // The params are applied only while the activity is neither destroyed nor
                    // finishing.
                    if (!activity.isDestroyed() && !activity.isFinishing()) {
                        activity.setPictureInPictureParams(mPictureInPictureParams);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
