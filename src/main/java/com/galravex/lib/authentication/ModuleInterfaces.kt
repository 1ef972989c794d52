package com.galravex.lib.authentication

import android.app.Activity
import android.content.Context
import com.urlhttp.EventListener

/*
 * What each optional module offers the core; SDKServiceUtil finds the implementations by name and
 * SDKConfigure starts them with the permissions the server grants (1 = granted).
 */

interface LoginModuleInterface {
    /**
     * An implementation needs a no-argument constructor under the exact class name SDKServiceUtil
     * looks up, or it counts as absent.
     */
    fun loginModuleInit(context: Context, useLogin: Int)
    fun logout()
    fun getUserId(): String
    fun getUserUserName(): String
    fun onResume(activity: Activity)
    fun onPause()
}

interface PayModuleInterface {
    fun payModuleInit(context: Context, type: Int)
}

interface SecurityModuleInterface {
    fun getSMDeviceId(): String
    fun securityModuleInit(context: Context)
}

interface ApmModuleInterface {
    fun apmModulePreInit()
    fun apmModuleInit(context: Context, tracker: Int, netSampleRate: Int, crash: Int)
    /** Monitors the SDK's own HTTP calls (HttpRequestHelper installs it). */
    fun getURLHttpListener(): EventListener.Factory
    fun setApmOptions(userId: String, serverId: String)
}

interface TripartiteModuleInterface {
    fun tripartiteModuleInit(context: Context, type: Int)
    fun tripartitePreInit(context: Context)
    fun onResume(context: Context)
    fun onPause(context: Context)
}
