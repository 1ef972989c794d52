/*
 * Turns on the pay module only when payModuleInit gets type 1, by starting GMPayManager and
 * setting SDKConstant.IS_INIT_PAY; any other type only logs a warning.
 */
package com.galravex.pay

import android.content.Context
import android.util.Log
import com.galravex.lib.authentication.PayModuleInterface
import com.galravex.lib.constant.SDKConstant

class PayModuleService : PayModuleInterface {
    override fun payModuleInit(context: Context, type: Int) {
        if (type == 1) {
            GMPayManager.onPayInit(type)
            SDKConstant.IS_INIT_PAY = true
        } else {
            Log.w(
                "SDKConfigure",
                "支付模块没有权限，请联系运营获取权限"
            )
        }
    }


}
