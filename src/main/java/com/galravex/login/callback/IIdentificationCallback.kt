package com.galravex.login.callback

/** The real-name check passed; ageStatus: 1 minor, 2 adult (0 = not checked). */
interface IIdentificationCallback {
    /**
     * There is no failure method, so a check that does not pass reaches the game through nothing
     * here.
     */
    fun identificationSuccess(ageStatus: Int)
}
