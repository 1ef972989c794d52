/*
 * Tests SDKConfigure's init and lifecycle tracking in Robolectric against a StandInServer whose
 * CorePaths area registers apps, issues upload credentials and records each app's User-Agent.
 * setUp registers game1 with every permission granted, resets the three module-init flags, runs
 * preInit and builds a game Activity; init then calls SDKConfigure.init and waits for the Answer.
 * Outcomes are read back from GMSDKUtil, SDKConstant and HttpConstant, which keep them in shared
 * state.
 */
package com.galravex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.galravex.lib.GMSDKUtil;
import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.base.view.BaseActivity;
import com.galravex.lib.util.GMAppUtil;
import com.galravex.lib.authentication.SDKServiceUtil;
import com.galravex.lib.bean.InitParameter;
import com.galravex.lib.bean.StatisticsParameter;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.net.domain.DomainConfig;
import com.galravex.lib.network.net.domain.DomainConfigFactory;
import com.galravex.lib.network.net.domain.DomainType;
import com.galravex.statistics.listener.IInitCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.CorePaths;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SDKConfigureTest {
    private StandInServer server;
    private CorePaths core;
    private org.robolectric.android.controller.ActivityController<Activity> game;
    private Activity activity;

    /** What init answered. */
    static final class Answer implements IInitCallback {
        /**
         * Null until init answers; true on initSuccess, false on initError with its code and
         * message.
         */
        Boolean success;
        int code;
        String message;

        @Override
        public void initSuccess() {
            success = true;
        }

        @Override
        public void initError(int code, String message) {
            success = false;
            this.code = code;
            this.message = message;
        }
    }

    @Before
    public void setUp() {
        server = StandInServer.start();
        core = server.area(CorePaths.class);
        DomainConfigFactory.setDomainConfig(DomainType.DEFAULT, new DomainConfig(server.url(), server.url(), server.url()));
        Map<String, Integer> policy = new HashMap<>();
        policy.put("use_login", 1);
        policy.put("use_pay", 1);
        policy.put("use_tripartite", 1);
        policy.put("duration_period", 60);
        core.registerApp("game1", "key1", policy);
        // Reset so that a true flag after init shows this init started the module.
        SDKConstant.INSTANCE.setIS_INIT_LOGIN(false);
        SDKConstant.INSTANCE.setIS_INIT_PAY(false);
        SDKConstant.INSTANCE.setIS_INIT_TRIPARTITE(false);
        // preInit comes before the Activity is built; the lifecycle test expects the tracked
        // Activity to be this one.
        SDKConfigure.preInit((Application) RuntimeEnvironment.getApplication());
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idles the main looper every 10 ms for up to 10 seconds; unlike PayTest's wait it stops
     * quietly at the deadline and then fails with init answered if no answer came.
     */
    private Answer init(String appId, String appKey, boolean isMain) throws InterruptedException {
        Answer answer = new Answer();
        SDKConfigure.init(activity, appId, appKey, "ch1", isMain, answer);
        for (long end = System.currentTimeMillis() + 10_000; answer.success == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("init answered", answer.success);
        return answer;
    }

    @Test
    public void initWithRegisteredAppSucceedsAndStartsTheGrantedModules() throws Exception {
        assertTrue(init("game1", "key1", true).success);

        InitParameter parameter = GMSDKUtil.getInitParameter("game1");
        assertTrue(parameter.isAuthSuc());
        assertEquals(60, parameter.getDurationPeriod());
        assertEquals("game1", SDKConstant.INSTANCE.getMAIN_APP_ID());
        assertEquals("ch1", HttpConstant.SDK_CHANNEL_ID);
        assertTrue(GMSDKUtil.INSTANCE.getInited());
        // the upload credentials the server issued are registered for the app
        StatisticsParameter sts = GMSDKUtil.INSTANCE.getStatisticParameter("game1");
        CorePaths.Credential issued = core.credential(sts.getAliYunAccessKeyId());
        assertEquals("game1", issued.appId);
        assertEquals(issued.token, sts.getAliYunSecurityToken());
        // each module in the app was started with the permission granted (1)
        if (SDKServiceUtil.getLoginService() != null) assertTrue(SDKConstant.INSTANCE.getIS_INIT_LOGIN());
        if (SDKServiceUtil.getPayService() != null) assertTrue(SDKConstant.INSTANCE.getIS_INIT_PAY());
        if (SDKServiceUtil.getTripartiteService() != null) assertTrue(SDKConstant.INSTANCE.getIS_INIT_TRIPARTITE());

        // a second, non-main app is authorised but leaves the main app as it is
        core.registerApp("cloud1", "key2", new HashMap<>());
        assertTrue(init("cloud1", "key2", false).success);
        assertTrue(GMSDKUtil.getInitParameter("cloud1").isAuthSuc());
        assertEquals("game1", SDKConstant.INSTANCE.getMAIN_APP_ID());
    }

    @Test
    public void initWithWrongKeyFailsWithTheServersMessage() throws Exception {
        Answer answer = init("game1", "not-the-key", true);

        assertFalse(answer.success);
        // The server's 403 and message reach initError unchanged, and the app is left
        // unauthorised.
        assertEquals(403, answer.code);
        assertEquals("app key does not match app game1", answer.message);
        assertFalse(GMSDKUtil.getInitParameter("game1").isAuthSuc());
    }

    @Test
    public void initWithoutReachableServerFails() throws Exception {
        // With the server stopped the request cannot connect, and initError gets code -1.
        server.stop();

        Answer answer = init("game1", "key1", true);

        assertFalse(answer.success);
        assertEquals(-1, answer.code);
    }

    @Test
    public void requestsCarryTheUserAgent() throws Exception {
        init("game1", "key1", true);

        // The User-Agent the server received must equal SDKConstant's value and contain the
        // percent-encoded sdk/ and net/ parts.
        String sent = core.userAgent("game1");
        assertEquals(SDKConstant.INSTANCE.getUSER_AGENT(), sent);
        assertTrue(sent, sent.contains("sdk%2F1.4.3.2"));
        assertTrue(sent, sent.contains("net%2F"));
    }

    @Test
    public void lifecycleTrackingKeepsTheGameActivityAndForeground() {
        assertSame(activity, SDKContextHolder.getContext());
        assertTrue(GMAppUtil.isForeground);
        // Pausing and stopping the game Activity clears the foreground flag.
        game.pause().stop();
        assertFalse(GMAppUtil.isForeground);
        // the SDK's own screens are not taken for the game's Activity
        Robolectric.buildActivity(BaseActivity.class).setup();
        assertSame(activity, SDKContextHolder.getContext());
    }

    @Test
    public void domainTypeAndReportPlatformFallBackWhenTheAppHasNoneOfItsOwn() {
        String domain = HttpConstant.SDK_DOMAIN;
        // SDK_DOMAIN is global, so finally restores it even if the assertion fails; with this
        // value an app that has no config falls back to XIAN_XIA.
        HttpConstant.SDK_DOMAIN = "1";
        try {
            assertEquals(DomainType.XIAN_XIA, GMSDKUtil.INSTANCE.getDomainType("unknown"));
        } finally {
            HttpConstant.SDK_DOMAIN = domain;
        }
        // For an app with no config of its own, the report platform falls back to ALI.
        assertEquals(StatisticsParameter.Platform.ALI, GMSDKUtil.INSTANCE.getReportPlatform("unknown"));
    }
}
