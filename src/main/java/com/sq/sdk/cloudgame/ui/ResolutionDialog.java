/*
 * Shows a resolution picker built from a layout passed in by the caller, which must contain the
 * radio group and the cancel and confirm buttons. Confirm reports the checked radio id to the
 * listener only when it differs from the last reported one, then dismisses; cancel only dismisses.
 */
package com.sq.sdk.cloudgame.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.galravex.cloudphone.R;

/**
 *  分辨率对话框
 */
public final class ResolutionDialog {
    public interface Listener {
    }

    public Dialog dialog;
    /**
     * Last reported id. -1 is also what RadioGroup returns when nothing is checked, so confirming
     * with no selection reports nothing.
     */
    public int checkedId = -1;
    public Listener listener;
    public RadioGroup resolutionGroup;

    public ResolutionDialog(Context ctx, int layoutId, Listener listener) {
        this.listener = listener;

        View dialogView = LayoutInflater.from(ctx).inflate(layoutId, null);
        bindViews(dialogView);
        dialog = new AlertDialog.Builder(ctx, R.style.AcsDialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Setting the content after show() replaces the layout that AlertDialog installs when it
        // is shown.
        dialog.getWindow().setContentView(dialogView);
    }

    public final void bindViews(View dialogView) {
        resolutionGroup = dialogView.findViewById(R.id.sq_cloudplay_ctrl_dialog_rs_type);
        Button rsCancel = (Button) dialogView.findViewById(R.id.sq_cloudplay_ctrl_dialog_rs_cancel);
        rsCancel.setOnClickListener(v -> dialog.dismiss());

        Button rsConfirm = (Button) dialogView.findViewById(R.id.sq_cloudplay_ctrl_dialog_rs_confirm);
        rsConfirm.setSelected(true);
        rsConfirm.setOnClickListener(v -> {
            int newId = resolutionGroup.getCheckedRadioButtonId();
            if (checkedId != newId) {
                checkedId = newId;
                // The listener must implement CloudPlayerActivity.ResolutionListener, because it
                // is cast to that type before the call.
                if (listener != null) {
                    ((CloudPlayerActivity.ResolutionListener) listener).onResolutionSelected(newId);
                }
            }
            dialog.dismiss();
        });
    }
}
