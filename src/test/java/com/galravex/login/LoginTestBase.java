/*
 * Abstract Robolectric base for the login tests. Before each test it starts StandInServer, points
 * all three DEFAULT domain URLs at it, registers app "game1" with use_login on, resets SDK
 * statics, runs preInit and init and waits for initSuccess. After each test it releases any ball
 * and stops the server. waitFor polls a condition while draining the main looper, and
 * startedScreens/open consume the activities the SDK started. loginAs saves an account on the
 * device and then runs the game's login call, so subclasses start from a logged-in player.
 */
package com.galravex.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.net.HttpRequestHelper;
import com.galravex.lib.network.net.domain.DomainConfig;
import com.galravex.lib.network.net.domain.DomainConfigFactory;
import com.galravex.lib.network.net.domain.DomainType;
import com.galravex.lib.util.ProxyUtils;
import com.galravex.login.bean.LoginBean;
import com.galravex.login.callback.ILoginCallback;
import com.galravex.statistics.SDKConfigure;
import com.galravex.statistics.listener.IInitCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import login.popup.FloatBallWindow;
import standin.AccountPaths;
import standin.CorePaths;
import standin.StandInServer;

/** The game's part: the stand-in server, preInit and init of app "game1" on channel "ch1" with login granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginTestBase {
    protected StandInServer server;
    /**
     * The server's account area, where loginAs adds players.
     */
    protected AccountPaths accounts;
    /**
     * The game's own activity, which is passed to init and login.
     */
    protected Activity game;

    /** What the game's ILoginCallback got. */
    protected static final class Login implements ILoginCallback {
        LoginBean user;
        /**
         * Boxed, so null means loginDefeat was never called.
         */
        Integer code;
        String msg;

        @Override
        public void loginSuccess(LoginBean data) {
            user = data;
        }

        @Override
        public void loginDefeat(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    @Before
    public void startSdk() {
        server = StandInServer.start();
        accounts = server.area(AccountPaths.class);
        DomainConfigFactory.setDomainConfig(DomainType.DEFAULT, new DomainConfig(server.url(), server.url(), server.url()));
        server.area(CorePaths.class).registerApp("game1", "key1", Collections.singletonMap("use_login", 1));
        // These statics outlive a test, so each test starts logged out, with no ball and no
        // X-Token header.
        LoginConstants.setLogin(false);
        FloatBallWindow.instance = null;
        HttpConstant.YIDUN_KEY = "";
        HttpRequestHelper.removeHeader("X-Token");
        SDKConfigure.preInit((Application) RuntimeEnvironment.getApplication());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] inited = {false};
        SDKConfigure.init(game, "game1", "key1", "ch1", true, new IInitCallback() {
            @Override
            public void initSuccess() {
                inited[0] = true;
            }

            @Override
            public void initError(int code, String message) {
                // An init error fails the setup at once, on whichever thread reports it.
                throw new AssertionError(code + " " + message);
            }
        });
        waitFor(() -> inited[0]);
        // Drops the screens that init started, so open() and startedScreens() in a test see only
        // that test's screens.
        startedScreens();
    }

    @After
    public void stopServer() {
        // A ball left from the test is released before the next test resets the instance.
        if (FloatBallWindow.instance != null) FloatBallWindow.instance.release();
        server.stop();
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms and drains the main looper each time; after 10 s it fails with "timed
        // out". The condition is checked before the clock, so a condition that is already true
        // passes.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The SDK screens started since the last call, oldest first. */
    protected static List<Intent> startedScreens() {
        // Idling first lets pending posts run their startActivity calls before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // The shadow returns the newest intent first, and inserting each at index 0 reverses
            // them into oldest-first order.
            started.add(0, i);
        }
        return started;
    }

    /** Opens the screen of that class that the SDK started last (the others are dropped). */
    protected static <T extends Activity> T open(Class<T> type) {
        Intent found = null;
        for (Intent i : startedScreens()) {
            // A later match overwrites an earlier one, so the last-started screen of that class
            // wins; every other intent is consumed by startedScreens.
            if (type.getName().equals(i.getComponent().getClassName())) found = i;
        }
        assertNotNull(type.getSimpleName() + " started", found);
        return Robolectric.buildActivity(type, found).setup().get();
    }

    protected static void type(Activity screen, String id, String text) {
        ((TextView) screen.findViewById(ProxyUtils.getControl(screen, id))).setText(text);
    }

    protected static String text(Activity screen, String id) {
        return ((TextView) screen.findViewById(ProxyUtils.getControl(screen, id))).getText().toString();
    }

    protected static void click(Activity screen, String id) {
        screen.findViewById(ProxyUtils.getControl(screen, id)).performClick();
    }

    /** A player who logged in with a password on this device before: the game's login call logs them in. */
    protected Login loginAs(String account, String password) {
        // A player is added only when absent, so repeated logins in one test reuse the same
        // account.
        if (accounts.user(account) == null) accounts.addUser(account, password);
        // commit writes synchronously, so the saved account and password are in place before the
        // login call reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_account", Context.MODE_PRIVATE).edit()
                .putString("account", account).putString("password", password).commit();
        Login login = new Login();
        SDKLoginManager.INSTANCE.login(game, "g1", "ch1", login);
        // Waits for either outcome and returns the Login, so the caller can check which one it
        // got.
        waitFor(() -> login.user != null || login.code != null);
        // Drops the screens started during login, so the test sees only those that come after.
        startedScreens();
        return login;
    }
}
