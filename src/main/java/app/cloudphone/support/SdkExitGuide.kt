package app.cloudphone.support

import android.app.Activity
import android.content.Context

/**
 * Today's count of exit-guide pop-ups for the logged-in user, under the key that
 * SDKCloudPhoneManager.canShowExitPop reads and resets each day.
 */
object SdkExitGuide {
    /**
     * One count per user. With no login the key ends in "null", shared by all such calls.
     */
    private fun key() = "KEY_SDK_EXIT_GUIDE" + SdkSession.loginResult?.uid

    fun getExitGuideShownCount(activity: Activity): Int =
        activity.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE).getInt(key(), 0)

    fun setExitGuideShownCount(activity: Activity, count: Int) {
        // commit() writes synchronously before returning.
        activity.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE).edit().putInt(key(), count).commit()
    }
}
