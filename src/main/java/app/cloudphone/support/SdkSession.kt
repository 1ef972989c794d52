package app.cloudphone.support

import android.app.Activity
import android.content.Context
import com.galravex.cloudphone.bean.ExitGuideBean
import com.galravex.cloudphone.bean.SDKLoginResultBean
import com.galravex.cloudphone.bean.SDKOnlineTimeResultBean

/**
 * The cloud phone SDK's session: the settings file, the channel's login, the game activity and
 * what the SDK server answered. Each value is held once; the other names the files use for it
 * (further down) read and write that same value.
 */
object SdkSession {
    @JvmField
    var appId: String? = null
    var gameId: String? = null
    var hideFloatPop: String? = null

    /** The key requests are signed with: the app key of the settings file. */
    @JvmField
    var signKey: String = ""
    var appKey: String?
        get() = signKey
        set(value) {
            signKey = value ?: ""
        }

    var channelJwt: String? = null
    var channelUid: String = ""
    var channelId: String = ""
    var activity: Activity? = null

    @JvmField
    var loginResult: SDKLoginResultBean? = null
    var packageName: String? = null
    var floatText: String? = null
    var popHiddenSeconds: Int? = null
    var onlineTimeBean: SDKOnlineTimeResultBean? = null
    var exitGuideBean: ExitGuideBean? = null
    var deviceRegionId: String = ""
    var showUserGuide: Boolean = false

    // The same values under their other names.
    var loginResultBean: SDKLoginResultBean?
        get() = loginResult
        set(value) {
            loginResult = value
        }
    val pkgName: String? get() = packageName
    val tipsCopywriting: String? get() = floatText
    val tipsHideSeconds: Int? get() = popHiddenSeconds
    val onlineTime: SDKOnlineTimeResultBean? get() = onlineTimeBean
    val onlineTimeResult: SDKOnlineTimeResultBean? get() = onlineTimeBean
    val regionId: String get() = deviceRegionId
    var pendingExitGuide: Boolean
        get() = showUserGuide
        set(value) {
            showUserGuide = value
        }
    val cloudAppId: String? get() = appId
    val roleGameId: String? get() = gameId
    val currentActivity: Activity? get() = activity
    val context: Context? get() = activity
    val appContext: Context? get() = activity?.applicationContext
}
