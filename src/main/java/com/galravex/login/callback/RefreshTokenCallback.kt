package com.galravex.login.callback

/** Registered by the game for expired sessions (SDKLoginManager.refreshToken). */
interface RefreshTokenCallback
