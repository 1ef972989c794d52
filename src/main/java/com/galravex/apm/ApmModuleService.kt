/*
 * Implements ApmModuleInterface by forwarding each call to ApmManager without adding logic of its
 * own.
 */
package com.galravex.apm

import android.content.Context
import com.urlhttp.EventListener
import com.galravex.apm.bean.ApmOptions
import com.galravex.lib.authentication.ApmModuleInterface

class ApmModuleService : ApmModuleInterface {
    override fun apmModulePreInit() {
        ApmManager.preInit()
    }

    override fun apmModuleInit(
        context: Context,
        tracker: Int,
        netSampleRate: Int,
        crash: Int
    ) {
        // The context parameter is not passed on; only the three integer settings reach
        // ApmManager.init.
        ApmManager.init(tracker, netSampleRate, crash)
    }

    override fun getURLHttpListener(): EventListener.Factory = ApmManager.getURLHttpListener()

    override fun setApmOptions(userId: String, serverId: String) {
        // Bundles the two ids into one ApmOptions value before handing them over.
        ApmManager.setApmOptions(ApmOptions(userId, serverId))
    }
}
