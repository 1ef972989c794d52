package com.galravex.cloudphone.callback

/** The game's answer to SDKCloudPhoneManager.checkShowExitGuide. */
interface CloudExitGuideCallback {
    /**
     * true when the exit guide should be shown to the player.
     */
    fun isShowPop(show: Boolean)

    /** The guide page asked to leave the game. */
    fun exitGame()
}
