package app.cloudphone.support

import android.os.SystemClock

/** Lets one tap through per [INTERVAL_MS]; the taps in between are blocked. */
object ClickThrottle {
    private const val INTERVAL_MS = 500L
    /**
     * Starting at MIN_VALUE / 2 lets the first tap pass. With MIN_VALUE itself, now - lastClick
     * would overflow to a negative number and block it.
     */
    private var lastClick = Long.MIN_VALUE / 2

    fun isBlocked(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now >= lastClick && now - lastClick < INTERVAL_MS) return true
        lastClick = now
        return false
    }
}
