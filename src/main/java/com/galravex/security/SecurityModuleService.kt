/*
 * Implements the security module interface by passing device-ID lookup and initialization on to
 * SDKSecurityManager, with a log line before and after initialization.
 */
package com.galravex.security

import android.content.Context
import android.util.Log
import com.galravex.lib.authentication.SecurityModuleInterface

/**
 * 安全模块服务实现类
 */
internal class SecurityModuleService :SecurityModuleInterface {

    /**
     * 获取SM设备ID
     */
    override fun getSMDeviceId(): String {
        return SDKSecurityManager.getSMDeviceID()
    }

    /**
     * 安全模块初始化
     */
    override fun securityModuleInit(context: Context) {
        Log.i("SDKConfigure", "安全模块服务初始化--------")
        // This runs between the two log lines, so the completion message appears only if
        // initialization returns without throwing.
        SDKSecurityManager.initSecurity(context)
        Log.i("SDKConfigure", "安全模块服务初始化完成")
    }

}
