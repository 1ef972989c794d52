/*
 * Wraps a centered, undimmed loading dialog with an animated image. show starts the animation and
 * dismiss clears it, and each checks the dialog's showing state so repeated calls do nothing. The
 * init block runs at construction and requires a non-null context.
 */
package com.galravex.cloudphone.view

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import app.cloudphone.support.DialogFactory
import com.galravex.cloudphone.R

class CPSDKLoadingDialogHolder(var context: Context?) {

    private var dialog: Dialog?
    private val loadingIv: ImageView
    private val loadingAnimation: Animation

    fun show() {

        if (context != null && dialog != null) {
            if (!dialog!!.isShowing) {
                dialog!!.show()
                loadingIv.startAnimation(loadingAnimation)
            }
        }
    }

    fun dismiss() {

        if (context != null && dialog != null) {
            if (dialog!!.isShowing) {
                loadingIv.clearAnimation()
                dialog!!.dismiss()
            }
        }
    }


    fun setCanceledOnTouchOutside(cancelable: Boolean) {
        dialog?.setCancelable(cancelable)
        dialog?.setCanceledOnTouchOutside(cancelable)
    }

    /**
     * context!! throws for a null context. By default the back key cancels the dialog but an
     * outside touch does not, until setCanceledOnTouchOutside sets both flags.
     */
    init {

        val loadingView = LayoutInflater.from(context).inflate(R.layout.cp_dialog_loading, null)
        dialog = DialogFactory.createCenteredDialog(context!!, loadingView)
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.setDimAmount(0f)
        loadingIv = loadingView.findViewById(R.id.loadingIv)
        loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.cp_sdk_loading)
        // A linear interpolator keeps the loading animation's speed constant instead of easing in
        // and out.
        loadingAnimation.interpolator = LinearInterpolator()
    }

}
