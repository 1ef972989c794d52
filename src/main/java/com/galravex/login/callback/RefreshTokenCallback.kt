package com.galravex.login.callback

/** Registered by the game (SDKLoginManager.refreshToken): hears the session token the server renewed. */
interface RefreshTokenCallback {
    /**
     * Called after the new token is saved and set as the X-Token header.
     */
    fun refreshToken(token: String)
}
