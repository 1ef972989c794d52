/*
 * Implements the tripartite module interface, and TripartiteSdkManager does the actual work. It
 * offers a pre-init step, a full initialization gated by a type code, and forwarding of resume and
 * pause lifecycle events.
 */
package com.galravex.tripartite

import android.content.Context
import android.util.Log
import com.galravex.lib.authentication.TripartiteModuleInterface
import com.galravex.lib.constant.SDKConstant

/**
 *  三方模块服务
 */
internal class TripartiteModuleService : TripartiteModuleInterface {

    /**
     * 三方模块初始化
     */
    override fun tripartiteModuleInit(context: Context, type: Int) {
        // Only type 1 initializes. Any other value just logs a warning and leaves
        // IS_INIT_TRIPARTITE unchanged.
        if (type == 1) {
            TripartiteSdkManager.tripartiteSdkInit(type)
            TripartiteSdkManager.init(context, true)
            // The flag is set only after both manager calls return, so it reads true only once
            // initialization has finished.
            SDKConstant.IS_INIT_TRIPARTITE = true
            Log.i("SDKConfigure", "三方模块初始化成功")
        } else {
            Log.w("SDKConfigure", "三方模块没有权限，请联系运营获取权限")
        }
    }

    /**
     * 三方模块前置初始化
     */
    override fun tripartitePreInit(context: Context) {
        TripartiteSdkManager.preInit(context)
    }

    /**
     * 三方SDK onResume
     */
    override fun onResume(context: Context) {
        TripartiteSdkManager.onResume(context)
    }

    /**
     * 三方SDK onPause
     */
    override fun onPause(context: Context) {
        TripartiteSdkManager.onPause(context)
    }
}
