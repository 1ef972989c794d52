/*
 * Base class for the cloud phone Robolectric tests. Before each test it starts a StandInServer,
 * points the SDK's base URL and DEFAULT domain config at it, registers the apps and channel user,
 * resets static SDK state, runs initInApplication and builds the game's Activity. After each test
 * it finishes the SDK, cancels its two static timers and stops the server. Subclasses call init or
 * initOk, wait with await while the main looper is idled, and read statistics records through
 * logged. The other helpers reach the latest pop-up, its WebView, its JavaScript bridge and the
 * SDK's preferences.
 */
package com.galravex.cloudphone

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import android.widget.PopupWindow
import app.cloudphone.support.ClickThrottle
import com.galravex.cloudphone.bean.SDKLoginResultBean
import com.galravex.cloudphone.callback.CloudPhoneInitCallback
import com.galravex.cloudphone.util.CloudPhoneUrlConstant
import com.galravex.cloudphone.view.BasePopWindow
import com.galravex.lib.network.net.domain.DomainConfig
import com.galravex.lib.network.net.domain.DomainConfigFactory
import com.galravex.lib.network.net.domain.DomainType
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.CloudPhonePaths
import standin.CorePaths
import standin.StandInServer
import standin.StatsPaths

/**
 * A game with the cloud phone SDK against the stand-in server: the settings file's app
 * (demo_cloud_app, open for everyone), channel ch1's user cu1 with JWT jwt-1, the SDK's own
 * statistics app, and the game's Activity.
 */
abstract class CloudPhoneRun {
    /**
     * These lateinit fields are all set anew in startGame, so each test sees its own server and
     * areas.
     */
    protected lateinit var server: StandInServer
    protected lateinit var cloud: CloudPhonePaths
    protected lateinit var app: CloudPhonePaths.App
    protected lateinit var stats: StatsPaths
    protected lateinit var game: ActivityController<Activity>
    protected lateinit var activity: Activity

    /** What init answered. */
    class InitAnswer : CloudPhoneInitCallback {
        /**
         * Each answer field stays null until its callback runs; tests tell success from failure by
         * which one becomes non-null.
         */
        var bean: SDKLoginResultBean? = null
        var errorCode: Int? = null
        var errorMsg: String? = null
        /**
         * Each payment call appends its info in arrival order.
         */
        var payments = ArrayList<String?>()
        override fun initSuccess(loginResult: SDKLoginResultBean) {
            bean = loginResult
        }

        override fun initError(code: Int, msg: String?) {
            errorCode = code
            errorMsg = msg
        }

        override fun payment(paymentInfo: String?) {
            payments.add(paymentInfo)
        }
    }

    @Before
    fun startGame() {
        server = StandInServer.start()
        CloudPhoneUrlConstant.baseUrl = server.url() + "/"
        // All three addresses of the DEFAULT domain config point at the same server.
        DomainConfigFactory.setDomainConfig(DomainType.DEFAULT, DomainConfig(server.url(), server.url(), server.url()))
        // Registers AppConstant's release id and key, with an empty map, in the core area.
        server.area(CorePaths::class.java).registerApp(AppConstant.appId_RELEASE, AppConstant.appKey_RELEASE, HashMap())
        cloud = server.area(CloudPhonePaths::class.java)
        stats = server.area(StatsPaths::class.java)
        app = cloud.registerApp("demo_cloud_app", "demo_cloud_app_key_4c1e", "demo_cloud_game", "com.galravex.cloudphone")
        // Tests of the online-time gate set this to 0 before calling init.
        app.policy = 1
        cloud.registerChannelUser("ch1", "cu1", "jwt-1")
        // each test is a new start of the app: its statistics SDK is not up yet
        SDKCloudPhoneManager.sdkConfigureInited = false
        // nor has it a tap yet: the tap throttle's last tap (on the clock Robolectric restarts each test)
        ClickThrottle::class.java.getDeclaredField("lastClick").apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
        // Runs before the Activity is built, the way an Application would start the SDK.
        SDKCloudPhoneManager.initInApplication(RuntimeEnvironment.getApplication() as Application)
        game = Robolectric.buildActivity(Activity::class.java).setup()
        activity = game.get()
    }

    @After
    fun stopGame() {
        // The timers are static fields on the manager; they are cancelled and cleared here, or
        // they would run on into the next test.
        SDKCloudPhoneManager.finishCloudSDK(activity)
        SDKCloudPhoneManager.onlineTimeTimer?.cancel()
        SDKCloudPhoneManager.onlineTimeTimer = null
        SDKCloudPhoneManager.pollingTimer?.cancel()
        SDKCloudPhoneManager.pollingTimer = null
        // The Activity is torn down before the server goes, so nothing it starts can reach a
        // stopped server.
        game.pause().stop().destroy()
        server.stop()
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each round so UI work posted by the
     * SDK runs. The final assertTrue evaluates done() once more, so a condition that turns true on
     * the last pass still passes.
     */
    protected fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(what, done())
    }

    /** What the last init answered. */
    protected var answer = InitAnswer()

    protected fun init(jwt: String = "jwt-1"): InitAnswer {
        // A fresh answer, so fields set by an earlier init cannot be mistaken for this one's.
        answer = InitAnswer()
        // Always the user cu1 on channel ch1; only the JWT varies, so a test can force a failed
        // login.
        SDKCloudPhoneManager.init(activity, "cu1", jwt, "ch1", 1, answer)
        return answer
    }

    protected fun initOk(): SDKLoginResultBean {
        init()
        // Waits for either outcome; if init failed, the !! below throws and fails the test.
        await("init answered") { answer.bean != null || answer.errorCode != null }
        return answer.bean!!
    }

    /** The statistics record's fields of that event, once the log service got it. */
    @Suppress("UNCHECKED_CAST")
    protected fun logged(name: String): Map<String, Any?> {
        var found: Map<String, Any?>? = null
        await("$name logged") {
            // The search is repeated on every await pass, and the first record whose event name
            // matches is kept.
            found = stats.logs("statistics").firstOrNull { (it["event"] as? Map<String, Any?>)?.get("name") == name }
            found != null
        }
        // The key "properities" is the field name as the records carry it.
        return found!!["properities"] as Map<String, Any?>
    }

    /**
     * Takes the popup most recently shown in the app, so call it right after the window you want
     * has opened.
     */
    protected fun latestPop(): PopupWindow = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    protected fun webOf(pop: PopupWindow, id: Int): WebView = pop.contentView.findViewById(id)

    /**
     * The cast assumes the WebView has a UserCloudPhoneJS interface of this type; it fails for a
     * page without one.
     */
    protected fun bridge(web: WebView): BasePopWindow.SDKCloudPhoneJSObject =
        shadowOf(web).getJavascriptInterface("UserCloudPhoneJS") as BasePopWindow.SDKCloudPhoneJSObject

    /**
     * The SDK's own preferences file, where the tests read counters and flags.
     */
    protected fun prefs() = activity.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE)
}
