/*
 * Shows one toast at a time, cancelling any toast still held in the shared ToastManager.toast
 * field, and styles the new one before showing it. It must run on a thread with a Looper, as
 * Toast.makeText requires one.
 */
package com.sq.base.pub;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastRunnable implements Runnable {

    public final Context context;
    public final String message;
    public final boolean isLong;
    public final int gravity;

    public ToastRunnable(Context context, String message, boolean isLong, int gravity) {
        this.context = context;
        this.message = message;
        this.isLong = isLong;
        this.gravity = gravity;
    }

    @Override
    public void run() {
        if (ToastManager.toast != null) {
            ToastManager.toast.cancel();
            ToastManager.toast = null;
        }

        ToastManager.toast = Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

        View view = ToastManager.toast.getView();
        boolean tinted = false;
        // getView can return null, in which case tinting and text styling are both skipped.
        if (ToastManager.useTint && view != null) {
            view.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
            tinted = true;
        }

        ToastManager.toast.setGravity(gravity, 0, 0);

        View v = ToastManager.toast.getView();
        if (v != null) {
            final TextView tv = v.findViewById(android.R.id.message);
            if (tv != null) {
                tv.setGravity(Gravity.CENTER);
                // White text is set only with the black background, so untinted toasts keep their
                // default text color.
                if (tinted) {
                    tv.setTextColor(Color.WHITE);
                }
            }
        }

        ToastManager.toast.show();

    }
}
