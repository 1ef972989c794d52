/*
 * Wraps a centred dialog that asks the user to confirm a device restart; by default, back presses
 * and outside touches do not close it. Both buttons close the dialog. Only OK then calls
 * dialogHolderClickCallback, which does nothing until a caller assigns it.
 */
package com.galravex.cloudphone.view

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.galravex.cloudphone.R

import app.cloudphone.support.DialogFactory

class RestartDeviceDialogHolder(var context: Context?) :
    View.OnClickListener {
    private var cancelTv: TextView
    private var okTv: TextView
    var dialog: Dialog? = null

    interface DialogHolderClickCallback {
        fun onHandleClick()
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.cp_dialog_restart_device, null)
        // The constructor needs a non-null context; a null one throws here.
        dialog = DialogFactory.createCenteredDialog(context!!, view)
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)

        cancelTv = view.findViewById(R.id.cancelTv)
        okTv = view.findViewById(R.id.okTv)
        cancelTv.setOnClickListener(this)
        okTv.setOnClickListener(this)
    }


    var dialogHolderClickCallback: DialogHolderClickCallback? = null

    /**
     * Closes the dialog only while it is showing, so calling this twice, or before show, does
     * nothing.
     */
    fun dismiss() {
        if (context != null) {
            if (dialog != null) {
                if (dialog?.isShowing!!) {
                    dialog?.dismiss()
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancelTv -> {
                dismiss()
            }
            R.id.okTv -> {
                // The dialog is dismissed before the callback runs, so the callback sees it
                // already closed.
                dismiss()
                dialogHolderClickCallback?.onHandleClick()
            }
        }
    }


    /**
     * Sets back-key and outside-touch cancelling together, replacing the false values set in init.
     */
    fun setCanceledOnTouchOutside(cancelable: Boolean) {
        dialog?.setCancelable(cancelable)
        dialog?.setCanceledOnTouchOutside(cancelable)
    }

    /**
     * Calling this while the dialog is already visible does nothing.
     */
    fun show() {
        if (context != null) {
            if (dialog != null) {
                if (!dialog?.isShowing!!) dialog?.show()
            }
        }
    }
}
