package app.cloudphone.support

import android.app.Activity
import android.content.Context
import com.galravex.cloudphone.bean.ExitGuideBean
import com.galravex.cloudphone.bean.SDKLoginResultBean
import com.galravex.cloudphone.bean.SDKOnlineTimeResultBean

/**
 * The cloud phone SDK's session: the settings file, the channel's login, the game activity and
 * what the SDK server answered.
 */
object SdkSession {
    /**
     * Plain process-wide fields; none is synchronised or volatile.
     */
    @JvmField
    var appId: String? = null
    var gameId: String? = null
    var hideFloatPop: String? = null

    /** The key requests are signed with: the app key of the settings file. */
    @JvmField
    var appKey: String = ""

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

    /**
     * Null until an activity is set. The application context is taken from whichever activity is
     * current.
     */
    val appContext: Context? get() = activity?.applicationContext
}
