package com.galravex.cloudphone

import com.sq.sdk.cloudgame.IFloatUIEventListener

/** The player's float UI events: leaving the cloud phone by the back key is reported with the choice made. */
class FloatUIEventListener : IFloatUIEventListener {
    override fun onFloatUIEvent(event: Int, value: String?) {
        // Other events are ignored, and a missing choice is reported as empty text.
        if (event == IFloatUIEventListener.EVENT_EXIT_CHOSEN) {
            SDKCloudPhoneManager.cloudPhoneBackReport(value ?: "")
        }
    }
}
