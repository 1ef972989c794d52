/*
 * Robolectric tests of the cloud player screens, built on CloudPhoneRun. startPhone goes the whole
 * way: init, the float ball, the cloud phone page and its bridge's startCloudPhone. It then builds
 * MultiTaskActivity from the game's next started intent and CloudPlayerActivity from that
 * screen's, and waits until the PlayerFragment exists. Tests then drive the player's menu, back
 * key, dialogs and messages, and check the server's device, the clipboard, preferences and
 * statistics records. Other tests build a RecordingPlayer straight from a userPhoneId extra, or
 * use ShortcutHelper and CloudPlayLoadingView on their own; closeScreens tears down whichever
 * screens were built.
 */
package com.galravex.cloudphone

import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.os.Looper
import android.util.Base64
import android.util.Rational
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import app.cloudphone.support.Logger
import com.cylara.acsdk.widget.PlayerFragment
import com.ixdevia.client.playerextra.PlayerExtraAction
import com.sq.base.MultiTaskCollector
import com.sq.sdk.cloudgame.CloudSdk
import com.sq.sdk.cloudgame.SpConst
import com.sq.sdk.cloudgame.ui.CloudPlayerActivity
import com.sq.sdk.cloudgame.ui.MultiTaskActivity
import com.sq.sdk.cloudgame.ui.shortcut.IShortcutPermissionListener
import com.sq.sdk.cloudgame.ui.shortcut.ShortcutHelper
import com.sq.sdk.cloudgame.ui.shortcut.ShortcutTargetActivity
import com.sq.sdk.cloudgame.widget.CloudPlayLoadingView
import com.zallevan.client.player.CloudAppClientInternal
import com.zallevan.client.request.cpc.HttpConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import standin.StreamPaths

@RunWith(RobolectricTestRunner::class)
class CloudPlayerTest : CloudPhoneRun() {
    /**
     * Only set by startPhone, so closeScreens checks whether it was initialised before touching
     * it.
     */
    private lateinit var face: ActivityController<MultiTaskActivity>
    private lateinit var player: ActivityController<CloudPlayerActivity>
    /** The cloud phone page that started the phone (other pop-ups may show over it later). */
    private lateinit var phonePage: WebView

    /** The cloud phone page starts u1's phone with the client credentials the cloud service gave it. */
    private fun startPhone(): CloudPlayerActivity {
        // The token and secret the server holds for u1 are the same ones passed to startCloudPhone
        // below.
        val streaming = server.area(StreamPaths::class.java).user("u1")
        streaming.rtcAccessToken = "client-token-1"
        streaming.rtcSecretKey = "client-secret-1"
        initOk()
        await("float ball shown") { com.galravex.cloudphone.view.CloudPhoneFloatPopup.getInstance(activity).isShowing }
        SDKCloudPhoneManager.showUserCloudPhoneWindow()
        phonePage = webOf(latestPop(), R.id.userCloudPhoneWeb)
        // The arguments are user u1, phone id phone-u1, instance i1, the name "My phone", device
        // d1, region 3 and the server's base URL, plus the client credentials. The name and region
        // are checked again in the tests.
        bridge(phonePage).startCloudPhone(
            "u1", "phone-u1", 1, "i1", "My phone", "d1", 3L, server.url() + "/", "client-token-1", "client-secret-1"
        )
        // The recents face is built from the intent the game Activity started; the looper is then
        // idled so the face's own start has run before its next intent is read.
        face = Robolectric.buildActivity(MultiTaskActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        player = Robolectric.buildActivity(CloudPlayerActivity::class.java, shadowOf(face.get()).nextStartedActivity).setup()
        // Streaming has begun once the player's fragment has been added.
        await("streaming") { fragment() != null }
        return player.get()
    }

    @After
    fun closeScreens() {
        // Tests that use barePlayer never set these fields, and screens a test already destroyed
        // are skipped, so each one is torn down at most once.
        for (c in listOf(if (::player.isInitialized) player else null, if (::face.isInitialized) face else null)) {
            if (c != null && !c.get().isDestroyed) c.pause().stop().destroy()
        }
    }

    /**
     * Null until the player has added its fragment.
     */
    private fun fragment() = player.get().supportFragmentManager.findFragmentById(R.id.cloud_player_fragment_player) as PlayerFragment?

    private fun clickMenu(id: Int) {
        // The float icon opens the menu, and only then can an item in it be clicked.
        player.get().findViewById<View>(R.id.floatIconLayout).performClick()
        player.get().menu.findViewById<View>(id).performClick()
    }

    @Test
    fun startCloudPhoneStreamsOnThePlayerBehindItsRecentsFace() {
        val screen = startPhone()
        // startPhone makes exactly one device, so index 0 is the one started.
        val device = server.area(StreamPaths::class.java).devices[0]
        assertEquals("u1", device.owner)
        assertEquals(device.id, fragment()!!.arguments!!.getString("deviceId"))
        assertEquals(View.GONE, screen.loadingView.visibility)
        assertTrue(screen.loadingView is CloudPlayLoadingView)
        // the game's part of the start: its user and the SDK's, for the cloud phone
        val gameConfig = JSONObject(String(Base64.decode(CloudSdk.getInstance().startConfig.gameConfig, 0)))
        assertEquals("cu1", gameConfig.getString("uid"))
        assertEquals(cloud.user("cu1").uid, gameConfig.getString("sdkUserId"))
        assertEquals(3L, CloudSdk.getInstance().currentDeviceRegionId)
        // the cloud phone asks the game to pay
        assertTrue(PlayerExtraAction.dispatch(JSONObject("{\"type\":\"payment\",\"order\":\"o1\"}")))
        // single() also fails unless exactly one payment reached the callback.
        assertEquals("o1", JSONObject(answer.payments.single()).getString("order"))
        // the recents face: its task is the phone's, a return opens the player again, it ends with the task
        assertEquals(face.get().taskId.toString(), MultiTaskCollector.taskMap["phone-u1"])
        assertEquals("My phone", face.get().intent.getStringExtra("taskName"))
        // Stopping and restarting the face is a return to it from recents, which must start the
        // player again.
        face.pause().stop().restart()
        assertEquals(CloudPlayerActivity::class.java.name, shadowOf(face.get()).nextStartedActivity.component!!.className)
        face.destroy()
        // Destroying the face removes its phone-u1 entry from the task map.
        assertFalse(MultiTaskCollector.taskMap.containsKey("phone-u1"))
    }

    @Test
    fun menuCopiesRestartsAndGoesBackToTheGame() {
        val screen = startPhone()
        clickMenu(R.id.cpCopyIc)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("My phone", clipboard.primaryClip!!.getItemAt(0).text.toString())

        clickMenu(R.id.restartLayout)
        // Confirms the restart dialog; the reboot reaches the server asynchronously, hence the
        // wait below.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.okTv).performClick()
        await("rebooted") { server.area(StreamPaths::class.java).devices[0].reboots == 1 }
        // The restart result and the button name are each checked against the exact text the
        // records carry.
        assertEquals("成功", logged("c_restart_cloudphone")["restart_result"])
        assertEquals("重启云机", logged("c_cloudphone_page_button_click")["button_name"])

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) // past the tap throttle
        clickMenu(R.id.backGameLayout)
        val ask = ShadowDialog.getLatestDialog()
        // Ticking the prompt box before OK is what stores 1 under xqhy_check_state.
        ask.findViewById<CheckBox>(R.id.promptCheck).isChecked = true
        ask.findViewById<View>(R.id.okTv).performClick()
        // Going back to the game finishes both the player and its recents face.
        assertTrue(screen.isFinishing)
        assertTrue(face.get().isFinishing)
        assertEquals(1, prefs().getInt("xqhy_check_state", 0))
    }

    @Test
    fun aMessageWithoutTextFromTheCloudPhoneIsIgnored() {
        startPhone()
        // A message with null text is not handled, so onMessage answers false.
        assertFalse(CloudSdk.getInstance().startConfig.listener.onMessage(0, null))
    }

    @Test
    fun backKeyAsksAndReportsTheChoice() {
        val screen = startPhone()
        screen.onBackPressed()
        // Cancel keeps the player open and reports the choice; the second press then confirms.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.sq_cloudplay_msg_dialog_cancel).performClick()
        assertEquals("取消", logged("hook_click_client")["button_determine"])
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        val ok = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.sq_cloudplay_msg_dialog_confirm)
        assertEquals("确定", ok.text.toString())
        ok.performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun screenshotsAreOrderedFromTheCloudPhone() {
        startPhone()
        // Logging is switched on only for this test; the finally block switches it off again even
        // when an assertion fails.
        Logger.enabled = true
        try {
            bridge(phonePage)
                .notifyScreenshots("phone-u1", server.url() + "/shots/up", "client-token-1", "client-secret-1", "u1")
            // The order's reply is only visible through the log line, which starts with p0=200
            // once the server has answered.
            await("ordered") { ShadowLog.getLogsForTag("SDKCloudPhone").any { it.msg.startsWith("p0=200") } }
            // the cloud service took the order: the upload task it made
            assertTrue(ShadowLog.getLogsForTag("SDKCloudPhone").any { it.msg.startsWith("p0=200") && it.msg.contains("\"taskId\":\"shot-") })
        } finally {
            Logger.enabled = false
        }
    }

    @Test
    fun resolutionDialogHandsTheChoiceToThePlayer() {
        val screen = startPhone()
        clickMenu(R.id.sq_cloudplay_ctrl_panel_btn_resolution)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the 720 option before confirming, and the player then keeps that option's id as
        // its resolutionId.
        dialog.window!!.findViewById<RadioGroup>(R.id.sq_cloudplay_ctrl_dialog_rs_type).check(R.id.sq_cloudplay_ctrl_dialog_rs_type_720)
        dialog.window!!.findViewById<View>(R.id.sq_cloudplay_ctrl_dialog_rs_confirm).performClick()
        assertEquals(R.id.sq_cloudplay_ctrl_dialog_rs_type_720, screen.resolutionId)
        assertFalse(dialog.isShowing)
    }

    /** A player that keeps the picture-in-picture params it is given. */
    class RecordingPlayer : CloudPlayerActivity() {
        /**
         * The params stay null until the player calls setPictureInPictureParams.
         */
        var params: PictureInPictureParams? = null
        var inPip = false
        /**
         * Overridden so the test decides whether the player believes it is in picture-in-picture
         * mode.
         */
        override fun isInPictureInPictureMode() = inPip
        override fun setPictureInPictureParams(params: PictureInPictureParams) {
            this.params = params
        }
    }

    /**
     * Builds a player without startPhone: the intent carries only userPhoneId, so nothing is
     * streamed.
     */
    private fun barePlayer(): RecordingPlayer =
        Robolectric.buildActivity(RecordingPlayer::class.java, Intent().putExtra("userPhoneId", "phone-9")).setup().get()

    @Test
    fun pictureInPictureFollowsTheDeviceRotation() {
        val screen = barePlayer()
        // Set before the mode change, so the overridden check already reports picture-in-picture.
        screen.inPip = true
        screen.onPictureInPictureModeChanged(true, Configuration())
        // At 90 degrees the params get a 16:9 ratio; at 10 degrees they switch back to 9:16.
        screen.pipListener.onOrientationChanged(90)
        assertEquals(Rational(16, 9), screen.params!!.aspectRatio)
        screen.pipListener.onOrientationChanged(10)
        assertEquals(Rational(9, 16), screen.params!!.aspectRatio)
    }

    @Test
    fun tabletClassTurnsThePlayerToLandscape() {
        // the host runs the streaming client on CPC, whose server keeps u1's phone class
        val streaming = server.area(StreamPaths::class.java)
        // The server's CPC key and secret match the ones given to HttpConfig, so the client's
        // requests are accepted.
        streaming.cpcAppKey = "app-key"
        streaming.cpcAppSecret = "app-secret"
        CloudAppClientInternal.setPlatformCpc(true)
        // Only the third base address is the server's /cpc_pro; the user is u1 with token
        // user-token.
        HttpConfig.initConfig(activity, HttpConfig.CloudEnv.SQC, arrayOf("", "", server.url() + "/cpc_pro"),
            "app-id", null, null, "app-key", "app-secret", false, "u1", "user-token")
        try {
            // Classify 2 is stored as "tablet" and turns the screen to sensor landscape; classify
            // 1 below gives "mobile" and stays portrait.
            streaming.user("u1").classify = 2
            val tablet = barePlayer()
            await("tablet") { tablet.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
            assertEquals("tablet", SpConst.getCloudPhoneClassify(tablet, "phone-9"))
            streaming.user("u1").classify = 1
            val phone = barePlayer()
            await("mobile") { SpConst.getCloudPhoneClassify(phone, "phone-9") == "mobile" }
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.requestedOrientation)
        } finally {
            // Put back so later tests run the client off CPC.
            CloudAppClientInternal.setPlatformCpc(false)
        }
    }

    /** What createShortcut answered. */
    class ShortcutAnswer : IShortcutPermissionListener {
        /**
         * Stays null if onCreateShortcut is never called, which is how the refused case below is
         * told apart.
         */
        var created: Boolean? = null
        var permission: Int? = null
        override fun onCreateShortcut(success: Boolean) {
            created = success
        }

        override fun onPermissionResult(result: Int) {
            permission = result
        }
    }

    @Test
    fun shortcutIsPinnedAndOpensThePlayer() {
        val answer = ShortcutAnswer()
        // The fourth argument is the shortcut's id, checked on the pinned shortcut below.
        ShortcutHelper.getInstance().createShortcut(activity, "", "phone-u1", "com.example.game", "Game", "", true, answer)
        assertEquals(true, answer.created)
        val pinned = activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("com.example.game", pinned.id)
        // Opening the pinned intent starts the player with the phone id the shortcut was made for.
        val target = Robolectric.buildActivity(ShortcutTargetActivity::class.java, pinned.intent).setup().get()
        val opened = shadowOf(target).nextStartedActivity
        assertEquals(CloudPlayerActivity::class.java.name, opened.component!!.className)
        assertEquals("phone-u1", opened.getStringExtra("userPhoneId"))
        // a launcher that refuses shortcuts: nothing is made and the listener hears why
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(activity.getSystemService(AppOpsManager::class.java))
            .setMode(10017, activity.applicationInfo.uid, activity.packageName, AppOpsManager.MODE_IGNORED)
        val refused = ShortcutAnswer()
        ShortcutHelper.getInstance().createShortcut(activity, "", "phone-u2", "com.example.other", "Other", "", false, refused)
        // The listener gets result 2 and onCreateShortcut is never called, so created stays null.
        assertEquals(2, refused.permission)
        assertEquals(null, refused.created)
    }

    @Test
    fun loadingViewMovesItsProgressAndThumb() {
        val loading = CloudPlayLoadingView(activity)
        // An exact 1000x600 measure and layout gives the thumb a width to move along; without it
        // its x would not change.
        loading.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        loading.layout(0, 0, 1000, 600)
        // At 0.5 and 50 the bar, the text ("50%") and the thumb all move.
        loading.notifyLoadingProgress(0.5f, 50)
        assertEquals(50, loading.findViewById<ProgressBar>(R.id.sq_cloudplayer_loading_view_progressbar).progress)
        assertEquals("50%", loading.mLoadingProgressText.text.toString())
        assertTrue(loading.mLoadingProgressThumbGif.x > 0)
        // A PNG icon hides the GIF and sets the PNG view's drawable.
        loading.setLoadingPngIcon(R.mipmap.cp_sdk_logo)
        assertEquals(View.GONE, loading.mLoadingIconGif.visibility)
        assertNotNull(loading.mLoadingIconPng.drawable)
    }
}
