package com.sq.sdk.cloudgame.ui.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class UIHelper {
    /** The bitmap of an image resource (null for a resource that isn't a bitmap). */
    public static Bitmap getBitmapFromResId(Context context, int resId) {
        // A new bitmap on each call, scaled for the screen density.
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
