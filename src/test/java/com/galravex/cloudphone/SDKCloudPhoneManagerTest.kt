/*
 * Robolectric tests of SDKCloudPhoneManager, built on CloudPhoneRun. Each drives the manager's
 * static calls (init, the float ball and tips, the web pop-ups, the exit guide, data sends and
 * finish), then checks the server's state for cu1, the shared preferences counters, and records in
 * the statistics log. The exit-guide checks share checkGuide, which moves the main looper past the
 * tap throttle before asking and afterwards confirms that exactly one answer came. The small
 * callback classes keep what each SDK callback was given, so tests can wait on it.
 */
package com.galravex.cloudphone

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.cloudphone.request.GameDataCollectRequest
import app.cloudphone.support.SdkSession
import com.galravex.cloudphone.callback.CloudExitGuideCallback
import com.galravex.cloudphone.callback.SendDataToSDKCallback
import com.galravex.cloudphone.util.CloudPhoneUrlConstant
import com.galravex.cloudphone.view.CloudPhoneFloatPopup
import com.galravex.cloudphone.view.TipManager
import com.galravex.cloudphone.view.UserCenterPop
import com.sq.sdk.cloudgame.CloudSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SDKCloudPhoneManagerTest : CloudPhoneRun() {

    @Test
    fun initLogsInOpensTheCloudSdkAndShowsTheFloatBall() {
        val bean = initOk()
        val user = cloud.user("cu1")
        assertEquals(user.uid, bean.uid)
        assertEquals("com.galravex.cloudphone", SdkSession.packageName)
        assertNotNull(CloudSdk.getInstance().sdkConfig)
        val floatPop = CloudPhoneFloatPopup.getInstance(activity)
        await("float ball shown") { floatPop.isShowing }
        // the tips of the login answer were shown once with the ball, and counted for today
        assertEquals(app.tipsText, floatPop.contentView.findViewById<TextView>(R.id.tipsTv).text.toString())
        // The count of tips shown today is kept per user id; the login's tips count once.
        assertEquals(1, prefs().getInt("KEY_FLOAT_SHOW_TIME" + bean.uid, 0))
        // the reports reach the statistics service: init's result (held until it was ready), the ball, the page's own
        assertEquals("成功", logged("c_user_coverage")["initialisation_results"])
        assertEquals(bean.uid, logged("c_hoverball_display")["user_id"])
        SDKCloudPhoneManager.eventDataReport("c_page_event", "{\"page\":\"shop\"}")
        assertEquals("shop", logged("c_page_event")["page"])
        // init again is ignored while the SDK is up
        val again = init("unknown")
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertNull(again.errorCode)
    }

    @Test
    fun failedLoginGivesInitErrorWithTheServersCode() {
        val answer = init("forged")
        await("init answered") { answer.errorCode != null }
        // The error code and message are the server's own, passed through to initError.
        assertEquals(401, answer.errorCode)
        assertEquals("channelJwt is not valid", answer.errorMsg)
        // A failed login leaves initSuccess false.
        assertFalse(SDKCloudPhoneManager.initSuccess)
    }

    @Test
    fun loginAnsweredWithoutDataGivesInitError() {
        // The server answers the login without its data field, and init reports that as an error
        // with the expected message.
        app.loginWithoutData = true
        val answer = init()
        await("init answered") { answer.errorCode != null }
        assertEquals("初始化接口返回数据data为空", answer.errorMsg)
    }

    @Test
    fun onlineTimeGateOpensAfterTheNeededMinutesOrInTheTimeSlot() {
        // With policy 0, init holds back the answer and starts the online-time timer instead of
        // opening the cloud SDK.
        app.policy = 0
        app.needMinute = 10
        val answer = init()
        await("timer started") { SDKCloudPhoneManager.onlineTimeTimer != null }
        assertNull(answer.bean)
        // two periods of play (5 min each) reach the 10 minutes: the check opens the cloud SDK
        val bean = SdkSession.loginResult!!
        // The task runs directly instead of waiting on the timer; each run adds 5 minutes, so
        // after two runs the 10 needed are reached (5, then 10).
        OnlineTimeTask(activity, bean).run()
        assertEquals(5, prefs().getInt("KEY_SDK_ONLINE_TIME", 0))
        assertNull(answer.bean)
        OnlineTimeTask(activity, bean).run()
        await("opened") { answer.bean != null }
        assertEquals(10, cloud.user("cu1").onlineMinute)
        // Once the gate opens, the online-time timer is cleared.
        assertNull(SDKCloudPhoneManager.onlineTimeTimer)

        // in the login answer's time slot, the poll opens it before the minutes are reached
        SDKCloudPhoneManager.finishCloudSDK(activity)
        // With 1000 minutes needed the count can't open the gate, so only the all-day time slot
        // can explain the answer below.
        app.needMinute = 1000
        app.timeSlotToShow = "00:00-23:59"
        app.openInTimeSlot = true
        val second = init()
        await("timer started") { SDKCloudPhoneManager.onlineTimeTimer != null }
        OnlineTimeTask(activity, SdkSession.loginResult!!).run()
        await("opened by the poll") { second.bean != null }
        // The poll also clears its own timer once it has opened the SDK.
        assertNull(SDKCloudPhoneManager.pollingTimer)
    }

    @Test
    fun floatBallTapCountsOnTheServerAndOpensTheCloudPhonePage() {
        val bean = initOk()
        val floatPop = CloudPhoneFloatPopup.getInstance(activity)
        await("float ball shown") { floatPop.isShowing }
        val ball = floatPop.contentView.findViewById<View>(R.id.floatIv)
        // A down and an up at the same point 10 ms apart make a tap rather than a drag.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        await("tap counted") { cloud.user("cu1").hoverBallClicks == 1 }
        val pop = latestPop()
        assertTrue(pop.isShowing)
        val web = webOf(pop, R.id.userCloudPhoneWeb)
        assertEquals(bean.h5Url, shadowOf(web).lastLoadedUrl)
        // The page loads with the server's base URL as Referer and the client version header; the
        // user agent ends with the same version.
        assertEquals(server.url() + "/", shadowOf(web).lastAdditionalHttpHeaders["Referer"])
        assertEquals("3.0.5", shadowOf(web).lastAdditionalHttpHeaders["x-client-version"])
        assertTrue(web.settings.userAgentString.endsWith(" CloudPhone/3.0.5"))
        // the page's bridge answers with the session
        val js = bridge(web)
        assertEquals(bean.uid, org.json.JSONObject(js.getUserInfo()).getString("uid"))
        assertEquals("demo_cloud_game", org.json.JSONObject(js.getGameConfigParams()).getString("gameId"))
        // The bridge answers from the session: the user's uid, the registered game id and pay tag
        // "0".
        assertEquals("0", js.getPayTag())
        // a WeChat pay page goes to the outside app, the pop closes and reloads next time
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("https://wx.tenpay.com/pay?id=1")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the WebView does not load the pay page itself; it is handed out as an intent
        // instead.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
        assertFalse(pop.isShowing)
        assertEquals("https://wx.tenpay.com/pay?id=1", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun tipsAreCappedPerDayAndTheBadgeFollowsTheUnreadCount() {
        // A cap of 2: the login's tips count 1, so "first" makes 2 and "second" is refused.
        app.tipsDailyMax = 2
        val bean = initOk()
        val floatPop = CloudPhoneFloatPopup.getInstance(activity)
        await("float ball shown") { floatPop.isShowing }
        val tips = floatPop.contentView.findViewById<TextView>(R.id.tipsTv)
        SDKCloudPhoneManager.showTipsView("first")
        assertEquals("first", tips.text.toString())
        SDKCloudPhoneManager.showTipsView("second")
        assertEquals("first", tips.text.toString())
        assertEquals(2, prefs().getInt("KEY_FLOAT_SHOW_TIME" + bean.uid, 0))
        // a new day resets the count
        prefs().edit().putLong("KEY_FLOAT_POP_CURRENT_DATE " + bean.uid, 1L).commit()
        SDKCloudPhoneManager.showTipsView("third")
        assertEquals("third", tips.text.toString())

        val badge = floatPop.contentView.findViewById<TextView>(R.id.msgSizeTv)
        // A count of 4 shows the badge with "4"; hiding sets it to GONE.
        SDKCloudPhoneManager.showUnReadMsgView(4)
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("4", badge.text.toString())
        SDKCloudPhoneManager.hideUnReadMsgView()
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun customerPageIsPortraitAndItsBackTellsTheCloudPhonePage() {
        val bean = initOk()
        await("float ball shown") { CloudPhoneFloatPopup.getInstance(activity).isShowing }
        SDKCloudPhoneManager.showUserCloudPhoneWindow()
        val phoneWeb = webOf(latestPop(), R.id.userCloudPhoneWeb)
        SDKCloudPhoneManager.showUserCustomerWindow()
        val pop = latestPop()
        assertEquals(bean.h5CustomerUrl, shadowOf(webOf(pop, R.id.userCustomerWeb)).lastLoadedUrl)
        // The customer page turns the game portrait, and its back button turns it to sensor
        // landscape and tells the phone page.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        pop.contentView.findViewById<View>(R.id.webBackIv).performClick()
        assertFalse(pop.isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals("javascript:customerFullScreenExit()", shadowOf(phoneWeb).lastEvaluatedJavascript)

        // The full-screen portrait pop loads the given URL; dismissing it sets sensor landscape
        // again.
        SDKCloudPhoneManager.showPortraitFullPop(server.url() + "/cloudphone/h5/activity")
        val full = latestPop()
        assertEquals(server.url() + "/cloudphone/h5/activity", shadowOf(webOf(full, R.id.portraitFullWeb)).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        full.dismiss()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun tipBubblesAndTheUserCentreOpenFromTheirLayouts() {
        val tips = TipManager(activity)
        tips.showTip("Your cloud phone is ready", TipManager.TipType.TEXT)
        val text = latestPop()
        assertTrue(text.isShowing)
        assertEquals("Your cloud phone is ready", text.contentView.findViewById<TextView>(R.id.tipText).text.toString())
        // A new tip dismisses the one already showing.
        tips.showTip(server.url() + "/cloudphone/h5/badge.png", TipManager.TipType.IMAGE)
        val image = latestPop()
        assertFalse(text.isShowing)
        assertTrue(image.isShowing)
        assertNotNull(image.contentView.findViewById<ImageView>(R.id.tipsImage))

        val centre = UserCenterPop(activity)
        centre.showPopWindow(activity)
        assertTrue(centre.isShowing)
        val web = webOf(centre, R.id.userCenterWeb)
        // The user centre loads its current URL and has the same JS bridge.
        assertEquals(centre.currentShowUrl, shadowOf(web).lastLoadedUrl)
        assertNotNull(bridge(web))
    }

    /** What the exit guide answered. */
    class GuideAnswer : CloudExitGuideCallback {
        /**
         * One entry for each isShowPop call, so a duplicate answer shows up as a size above 1.
         */
        val shows = ArrayList<Boolean>()
        var exit = 0
        override fun isShowPop(show: Boolean) {
            shows.add(show)
        }

        override fun exitGame() {
            exit++
        }
    }

    private fun checkGuide(): Boolean {
        // Move the clock 1 s on first, or the throttle would drop a second check made soon after
        // the last one.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS) // past the tap throttle
        val answer = GuideAnswer()
        SDKCloudPhoneManager.checkShowExitGuide(answer)
        await("guide answered") { answer.shows.isNotEmpty() }
        // After the first answer, 3 more seconds pass so a late second answer would be caught by
        // the size check.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertEquals(1, answer.shows.size)
        return answer.shows[0]
    }

    @Test
    fun exitGuideShowsOnAFinishedPageUpToItsDailyCap() {
        val bean = initOk()
        await("float ball shown") { CloudPhoneFloatPopup.getInstance(activity).isShowing }
        // Two rounds: each one shows the guide page, which stays GONE until onPageFinished, and
        // raises the day's count to i.
        for (i in 1..2) {
            assertTrue(checkGuide())
            SDKCloudPhoneManager.showUserGuideWindow()
            val pop = latestPop()
            val web = webOf(pop, R.id.userCloudGuideWeb)
            assertEquals(server.url() + "/cloudphone/h5/guide", shadowOf(web).lastLoadedUrl)
            assertEquals(View.GONE, web.visibility)
            shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
            assertEquals(View.VISIBLE, web.visibility)
            assertEquals(i, prefs().getInt("KEY_SDK_EXIT_GUIDE" + bean.uid, 0))
            SDKCloudPhoneManager.closeGuidePop()
        }
        // A third check answers false once the day's count reached 2.
        assertFalse(checkGuide())
        // the page's exit goes to the game
        val answer = GuideAnswer()
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        SDKCloudPhoneManager.checkShowExitGuide(answer)
        // The page's exit call reaches the callback given to the last checkShowExitGuide.
        SDKCloudPhoneManager.exitGame()
        assertEquals(1, answer.exit)
    }

    @Test
    fun aFailedImageOnTheGuidePageDoesNotCancelTheGuide() {
        initOk()
        await("float ball shown") { CloudPhoneFloatPopup.getInstance(activity).isShowing }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        val answer = GuideAnswer()
        SDKCloudPhoneManager.checkShowExitGuide(answer)
        await("guide answered") { answer.shows.isNotEmpty() }
        SDKCloudPhoneManager.showUserGuideWindow()
        val pop = latestPop()
        val web = webOf(pop, R.id.userCloudGuideWeb)
        val image = object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(server.url() + "/cloudphone/h5/logo.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The error is for an image request, not the main frame, so the page still finishes and
        // stays visible.
        shadowOf(web).webViewClient.onReceivedError(web, image, null)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertTrue(pop.isShowing)
        assertEquals(View.VISIBLE, web.visibility)
        SDKCloudPhoneManager.closeGuidePop()
    }

    @Test
    fun guideWithoutAPageNameIsReportedAsUnknown() {
        // With no page name from the server, the enter-page record gets the expected fallback
        // text.
        app.exitGuidePageName = null
        initOk()
        await("float ball shown") { CloudPhoneFloatPopup.getInstance(activity).isShowing }
        assertTrue(checkGuide())
        SDKCloudPhoneManager.showUserGuideWindow()
        val web = webOf(latestPop(), R.id.userCloudGuideWeb)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals("未知", logged("c_enter_game_page")["page_name"])
        SDKCloudPhoneManager.closeGuidePop()
    }

    @Test
    fun exitGuideAnswersNoWhenTheServerIsGone() {
        initOk()
        // Port 1 on loopback refuses connections, so the check fails and answers false.
        CloudPhoneUrlConstant.baseUrl = "http://127.0.0.1:1/"
        assertFalse(checkGuide())
    }

    /** What sendDataToSDK answered. */
    class DataAnswer : SendDataToSDKCallback {
        /**
         * The answer fields stay null until one of the callbacks runs.
         */
        var data: String? = null
        var code: Int? = null
        var msg: String? = null
        override fun onSuccess(data: String?) {
            this.data = data
        }

        override fun onError(code: Int, msg: String?) {
            this.code = code
            this.msg = msg
        }
    }

    @Test
    fun sendDataToSdkStoresTheGamesDataOrGivesTheError() {
        initOk()
        val ok = DataAnswer()
        SDKCloudPhoneManager.sendDataToSDK("{\"level\":12,\"role\":\"mage\"}", ok)
        await("answered") { ok.data != null || ok.code != null }
        // Valid JSON is stored as the user's first record, and the reply counts its two fields.
        assertEquals("stored 2 fields as record 1", ok.data)
        assertEquals("{\"level\":12,\"role\":\"mage\"}", cloud.user("cu1").gameData[0])
        val bad = DataAnswer()
        // A text that isn't a JSON object gets a 400 with the server's message.
        SDKCloudPhoneManager.sendDataToSDK("level 12", bad)
        await("answered") { bad.data != null || bad.code != null }
        assertEquals(400, bad.code)
        assertEquals("gameData is not a JSON object", bad.msg)
    }

    @Test
    fun aRequestAnswersTheCallbackItWasSentWith() {
        initOk()
        val sent = DataAnswer()
        val request = GameDataCollectRequest()
        request.setCallBack(SendDataCallback(sent))
        request.sendPostJsonRequest(linkedMapOf<String, Any?>("gameData" to "{\"level\":3}"))
        // The callback is cleared right after sending, yet the answer still arrives, so the
        // request answers with the callback it was sent with.
        request.setCallBack(null)
        await("answered") { sent.data != null || sent.code != null }
        assertEquals("stored 1 fields as record 1", sent.data)
    }

    @Test
    fun pagePostIsSignedAndEncryptedForTheGivenHost() {
        initOk()
        // The host is given separately from the path; the server decrypts the body and reads its
        // fields back.
        SDKCloudPhoneManager.sendPostRequest(server.url() + "/", "api/cloudphone/v1/h5/post", "{\"action\":\"share\",\"count\":2}")
        await("posted") { cloud.pagePosts().isNotEmpty() }
        val post = cloud.pagePosts()[0]
        assertEquals("share", post["action"])
        // count arrives as 2.0 because the parsed body holds numbers as Doubles.
        assertEquals(2.0, post["count"])
    }

    @Test
    fun finishTearsDownAndLetsInitRunAgain() {
        initOk()
        val floatPop = CloudPhoneFloatPopup.getInstance(activity)
        await("float ball shown") { floatPop.isShowing }
        // Finishing hides the ball, clears the cloud SDK's config and resets initSuccess, so the
        // init below runs in full again.
        SDKCloudPhoneManager.finishCloudSDK(activity)
        assertFalse(floatPop.isShowing)
        assertNull(CloudSdk.getInstance().sdkConfig)
        assertFalse(SDKCloudPhoneManager.initSuccess)
        val again = initOk()
        assertNotNull(again)
    }
}
