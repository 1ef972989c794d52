package com.galravex.login.bean

import java.io.Serializable

/** An entry of the login log (SDKLoginManager.getLogList). */
class LogBean : Serializable
