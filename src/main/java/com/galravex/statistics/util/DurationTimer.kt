package com.galravex.statistics.util

import android.os.SystemClock
import com.galravex.lib.GMSDKUtil
import com.galravex.lib.constant.SDKConstant
import com.galravex.statistics.constant.StatisConstant

/**
 * Counts the seconds it runs and hands them to StatisConstant's duration handler (message 1, arg1
 * the kind: 0 the game's time, else the box's; arg2 the seconds): every durationPeriod seconds of
 * the main app's policy while it runs, and what is left when it is paused or stopped.
 */
class DurationTimer(private val kind: Int = 0) {
    private var running = false
    private var since = 0L
    private val tick = Runnable {
        report()
        schedule()
    }

    /** Does nothing while it runs. */
    @Synchronized
    fun startTimer() {
        if (running) return
        running = true
        since = SystemClock.elapsedRealtime()
        schedule()
    }

    @Synchronized
    fun pauseTimer() {
        if (!running) return
        running = false
        StatisConstant.mHandler.removeCallbacks(tick)
        report()
    }

    fun stopTimer() = pauseTimer()

    @Synchronized
    private fun report() {
        val seconds = ((SystemClock.elapsedRealtime() - since) / 1000).toInt()
        if (seconds <= 0) return
        since += seconds * 1000L
        StatisConstant.mHandler.obtainMessage(1, kind, seconds).sendToTarget()
    }

    private fun schedule() {
        val period = GMSDKUtil.getInitParameter(SDKConstant.MAIN_APP_ID)?.durationPeriod ?: 0
        if (period > 0) StatisConstant.mHandler.postDelayed(tick, period * 1000L)
    }
}
