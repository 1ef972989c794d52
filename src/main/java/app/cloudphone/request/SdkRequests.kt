package app.cloudphone.request

import com.galravex.cloudphone.base.network.AbsBaseRequest
import com.galravex.cloudphone.util.CloudPhoneUrlConstant

/** A request to the SDK server ([CloudPhoneUrlConstant.baseUrl]). */
abstract class BaseSdkRequest : AbsBaseRequest() {
    /**
     * Every cloud phone request shares this base, so changing baseUrl moves all of them.
     */
    override fun setBaseUrl(): String = CloudPhoneUrlConstant.baseUrl
}

/** Login with the channel's JWT (form POST). */
class LoginRequest : BaseSdkRequest() {
    /**
     * Paths below are relative, with no leading "/". New requests keep that form.
     */
    override fun setUrl() = "api/cloudphone/v1/login"
}

/** Login of an out-of-game channel user by its user id (JSON POST). */
class OutGameLoginRequest : BaseSdkRequest() {
    override fun setUrl() = "api/cloudphone/v1/login/outgame"
}

/** Whether the cloud phone opens for the user, given the minutes played (GET). */
class OnlineTimeCheckRequest : BaseSdkRequest() {
    override fun setUrl() = "api/cloudphone/v1/online/check"
}

/** The same check, polled in the login answer's time slot (GET). */
class OnlineTimeCheckPeriodRequest : BaseSdkRequest() {
    override fun setUrl() = "api/cloudphone/v1/online/period"
}

/** The exit guide's settings (GET). */
class GameExitGuideConfigRequest : BaseSdkRequest() {
    override fun setUrl() = "api/cloudphone/v1/exit/guide"
}

/** Data the game hands to the SDK (JSON POST). */
class GameDataCollectRequest : BaseSdkRequest() {
    override fun setUrl() = "api/cloudphone/v1/game/data"
}

/** Counts a tap on the float ball (form POST). */
class ClickHoverBallRequest : BaseSdkRequest() {
    override fun setUrl() = "api/cloudphone/v1/hoverball/click"
}
