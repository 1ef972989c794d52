package vendor.tripartite.core.tiktok

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.galravex.lib.network.net.HttpConstant
import org.json.JSONObject
import vendor.analytics.report.GameReporter

/**
 * The attribution module's face to the Ocean Engine (TikTok ads) reporter, started with the app id
 * and channel of the host's config (jl_key, jl_channel); events before that are dropped.
 */
object TiktokEventReporter {
    var isReady = false
        private set

    fun init(context: Context, isDebug: Boolean) {
        // Both values are required. Without them init returns early and isReady stays false, so
        // every report is dropped.
        if (TextUtils.isEmpty(HttpConstant.SDK_JL_KEY) || TextUtils.isEmpty(HttpConstant.SDK_JL_CHANNEL)) {
            Log.e("SDKConfigure", "巨量AppID或巨量Channel为空,请在配置文件添加")
            return
        }
        GameReporter.instance.init(context, HttpConstant.SDK_JL_KEY, HttpConstant.SDK_JL_CHANNEL, isDebug)
        // Set only after the reporter has started.
        isReady = true
    }

    fun trackLogin(method: String) = account("login", method)

    fun trackRegister(method: String) = account("register", method)

    /** A login (loginType 1) or register (0) through the SDK's own account system. */
    fun trackInitLogin(method: String, loginType: Int) = if (loginType == 1) trackLogin(method) else trackRegister(method)

    fun report(event: String, params: JSONObject) {
        if (isReady) GameReporter.instance.report(event, params, 1)
    }

    /**
     * Every account event is reported as a success.
     */
    private fun account(event: String, method: String) =
            report(event, JSONObject().put("method", method).put("is_success", true))
}
