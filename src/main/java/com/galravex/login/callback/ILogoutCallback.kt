package com.galravex.login.callback

/** Called when the player logged out (or the account was deleted). */
interface ILogoutCallback {
    /**
     * Takes no arguments, so a plain logout and a deletion look the same to the game.
     */
    fun logout()
}
