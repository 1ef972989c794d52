/*
 * Wraps a centred dialog that asks the user to confirm stopping the cloud phone, with a check box
 * under the prompt; by default, back presses and outside touches do not close it. Cancel only
 * closes the dialog. OK closes it and, if the box is ticked, writes 1 under xqhy_check_state in
 * the private xqhy_cp_SDK preferences before calling dialogHolderClickCallback. An unticked box
 * leaves any stored value unchanged.
 */
package com.galravex.cloudphone.view

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.galravex.cloudphone.R

import app.cloudphone.support.DialogFactory

class StopCloudPhoneDialogHolder(var context: Context?) :
    View.OnClickListener {
    private var cancelTv: TextView
    private var okTv: TextView
    var dialog: Dialog? = null
    private var promptCheck: CheckBox

    interface DialogHolderClickCallback {
        fun onHandleClick()
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.cp_dialog_stop_cloudphone, null)
        // The constructor needs a non-null context; a null one throws here.
        dialog = DialogFactory.createCenteredDialog(context!!, view)
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)

        cancelTv = view.findViewById(R.id.cancelTv)
        okTv = view.findViewById(R.id.okTv)
        promptCheck = view.findViewById(R.id.promptCheck)
        cancelTv.setOnClickListener(this)
        okTv.setOnClickListener(this)
    }

    var dialogHolderClickCallback: DialogHolderClickCallback? = null

    /**
     * Closes the dialog only while it is showing, so repeated or early calls do nothing.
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
                dismiss()
                // Only a ticked box writes to preferences, and the value written is always 1.
                if (promptCheck.isChecked) {
                    if (context != null) {
                        val sp = context!!.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE)
                        val editor = sp.edit()
                        editor?.putInt("xqhy_check_state", 1)
                        // commit writes synchronously, so the value is stored before the callback
                        // below runs.
                        editor?.commit()
                    }
                }
                // Runs whether or not the box was ticked.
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
