package com.galravex.login.callback

/** The game is asked to exit for an account deletion (SDKLoginManager.exitGameRequestLogOffCallback). */
interface IExitGameRequestLogOffCallback
