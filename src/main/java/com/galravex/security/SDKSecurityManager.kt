package com.galravex.security

import android.content.Context
import fingerprint.DeviceFingerprint

/**
 * The security module's access to the device-fingerprint service: started once by the login
 * module, then gives the device id ("SM" id) that account requests carry.
 */
internal object SDKSecurityManager {

    fun initSecurity(context: Context) {
        // The application context is used, so the service holds no Activity.
        DeviceFingerprint.init(context.applicationContext)
    }

    fun getSMDeviceID(): String = DeviceFingerprint.getDeviceId()
}
