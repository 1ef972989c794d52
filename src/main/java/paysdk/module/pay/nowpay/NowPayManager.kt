package paysdk.module.pay.nowpay

import android.app.Activity
import app.util.ui.getStringByName
import com.galravex.lib.SDKContextHolder
import com.galravex.pay.GMPayManager
import com.galravex.pay.callback.PayCallback
import com.ipaynow.plugin.IpaynowPlugin

/**
 * The ipaynow pay plugin for the cashier's ways 5 (plugin) and 6 (mini program): bind gives the
 * plugin and its loading view; the manager receives the plugin's result ("00" = paid) and reports
 * it to the game and to the pay screen.
 */
class NowPayManager : IpaynowPlugin.ResultReceiver {
    var plugin: IpaynowPlugin? = null
    var loadingDialog: IpaynowPlugin.Loading? = null
    /**
     * This is reported with a successful order; it must hold the way used (5 or 6) before paying.
     */
    var payType: Int = 5
    var order: String = ""
    var callback: PayCallback? = null

    fun bind(activity: Activity) {
        // The plugin is tied to this activity; bind again for another one.
        plugin = IpaynowPlugin.getInstance().init(activity)
        loadingDialog = IpaynowPlugin.Loading(activity)
    }

    override fun onIpaynowTransResult(result: IpaynowPlugin.Result) {
        // Only "00" counts as paid. Any other code is reported as a failure with the xqhy_pay_fail
        // text.
        if (result.respCode == "00") {
            GMPayManager.paySuccessCallback(payType, order)
            callback?.payResultSuccess()
        } else {
            GMPayManager.payErrorCallback(getStringByName(SDKContextHolder.getContext(), "xqhy_pay_fail"))
            callback?.payResultError()
        }
    }
}
