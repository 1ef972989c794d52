/*
 * Base for the statistics tests. Before each test it starts a StandInServer, points every DEFAULT
 * domain at it and pre-inits the SDK with a fresh Activity; after each test it exits the game
 * twice and stops the server. init registers game1 with the policy map and blocks until the SDK
 * reports success. await, event, find and field poll a log store and read its records, so tests
 * check asynchronous uploads without loops of their own.
 */
package com.galravex.statistics;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.db.GmDatabaseHelper;
import com.galravex.lib.network.net.domain.DomainConfig;
import com.galravex.lib.network.net.domain.DomainConfigFactory;
import com.galravex.lib.network.net.domain.DomainType;
import com.galravex.statistics.listener.IInitCallback;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.CorePaths;
import standin.StandInServer;
import standin.StatsPaths;

/** A game run against the stand-in server: app game1 (key1, channel ch1) and what its log services got. */
public abstract class StatsRun {
    protected StandInServer server;
    protected StatsPaths stats;
    protected Activity activity;
    /**
     * Policy entries passed to registerApp by init; a test adds to it before calling init.
     */
    protected final Map<String, Integer> policy = new HashMap<>();

    @Before
    public void startServer() {
        server = StandInServer.start();
        stats = server.area(StatsPaths.class);
        // All three domain URLs go to the server, so every request the SDK makes during the test
        // reaches it.
        DomainConfigFactory.setDomainConfig(DomainType.DEFAULT, new DomainConfig(server.url(), server.url(), server.url()));
        GmDatabaseHelper.closeDatabase();
        // Clears any box context a previous test left, since the duration test sets one, so each
        // test starts outside the box.
        SDKConstant.INSTANCE.setAccessAppInfo(null);
        SDKConfigure.preInit((Application) RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        // the second exit clears the user ids that a box id kept
        StatisManager.exitGame();
        StatisManager.exitGame();
        SDKConstant.INSTANCE.setAccessAppInfo(null);
        server.stop();
    }

    /** Registers game1 with the policy and inits it as the main app. */
    protected void init() {
        server.area(CorePaths.class).registerApp("game1", "key1", policy);
        // A one-element array, because the anonymous callback can change only the contents of a
        // final local.
        boolean[] done = {false};
        SDKConfigure.init(activity, "game1", "key1", "ch1", true, new IInitCallback() {
            @Override
            public void initSuccess() {
                done[0] = true;
            }

            @Override
            public void initError(int code, String message) {
                // An init error fails the test at once with its code and message.
                fail("init: " + code + " " + message);
            }
        });
        await("init", () -> done[0]);
        // Both flags are cleared after init, so every test runs with them false whatever init
        // left.
        SDKConstant.INSTANCE.setIS_INIT_LOGIN(false);
        SDKConstant.INSTANCE.setIS_INIT_PAY(false);
    }

    protected void await(String what, BooleanSupplier condition) {
        // Polls for up to 10 s. A condition already true returns at once; otherwise each round
        // fails if time is up, idles the main looper so posted work runs, and sleeps 10 ms to give
        // background threads time.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** The first record of that event the store got (after waiting for it). */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> event(String store, String name) {
        Map<String, Object>[] found = new Map[1];
        // The lambda stores each lookup in found, so the record that ended the wait is returned
        // without searching again.
        await(name + " in " + store, () -> (found[0] = find(stats.logs(store), name)) != null);
        return found[0];
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> find(List<Map<String, Object>> records, String name) {
        for (Map<String, Object> r : records) {
            Map<String, Object> e = (Map<String, Object>) r.get("event");
            // && binds tighter than ||, so a record matches by its nested event map's name or by a
            // top-level event_type. The first match in list order wins, and null comes back when
            // there is none.
            if (e != null && name.equals(e.get("name")) || name.equals(r.get("event_type"))) {
                return r;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static Object field(Map<String, Object> record, String key) {
        // Fails when the record has no properities map.
        return ((Map<String, Object>) record.get("properities")).get(key);
    }
}
