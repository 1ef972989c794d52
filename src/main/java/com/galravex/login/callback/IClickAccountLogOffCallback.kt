package com.galravex.login.callback

/** The player asked to delete the account (SDKLoginManager.clickAccountLogOffCallback). */
interface IClickAccountLogOffCallback
