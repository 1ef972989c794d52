package com.galravex.pay

import android.os.CountDownTimer
import android.view.View
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The validity of a code-pay order's QR code: shows the time left (mm:ss) each second; at the end
 * the code is marked expired and the status polling stops.
 */
class PayCodeCountdown(millisInFuture: Long, activity: PayCodeActivity) : CountDownTimer(millisInFuture, 1000) {
    /**
     * The timer holds the screen only weakly. Once the screen is gone, ticks and the finish do
     * nothing.
     */
    private val activityRef = WeakReference(activity)

    override fun onTick(millisUntilFinished: Long) {
        // The time is rounded up to whole seconds: 90 000 ms and 89 001 ms both show "01:30", so
        // "00:00" appears only at the finish.
        activityRef.get()?.tvCountDown?.text = format((millisUntilFinished + 999) / 1000)
    }

    override fun onFinish() {
        activityRef.get()?.run {
            tvCountDown.text = format(0)
            tvPayCodeExpired.visibility = View.VISIBLE
            // This drops every pending message of the handler, which ends the status polling.
            weakHandler.removeCallbacksAndMessages(null)
        }
    }

    private fun format(seconds: Long) = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
}
