/*
 * Drives StatisManager through a game run against the StandInServer and checks the records its log
 * services got. Each test first calls init from StatsRun; the duration test fills policy before
 * that. Events are then reported and read back through event, find, field and count, which read
 * the statistics store and, except count, poll it while idling the main looper. The tests cover
 * the fields of each event, keeping a refused event in StatisticsSql and resending it once
 * credentials switch to the cls store, an event racing a second init, periodic and paused
 * durations, and what device_login waits for.
 */
package com.galravex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galravex.lib.GMSDKUtil;
import com.galravex.lib.bean.AccessAppInfo;
import com.galravex.lib.bean.InitParameter;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.db.statistics.StatisticsSql;
import com.galravex.statistics.bean.ExpandInfoBean;
import com.galravex.statistics.bean.PayStatisBean;
import com.galravex.statistics.bean.RoleStatisBean;
import com.galravex.statistics.constant.StatisConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatisManagerTest extends StatsRun {

    /**
     * Builds one role on server s1 with job j1 and level 3. The tests read these values back from
     * game_login, create_role and game_duration, whose servid is s1.
     */
    private static RoleStatisBean role() {
        RoleStatisBean role = new RoleStatisBean();
        role.setServer_id("s1");
        role.setServer_name("Dawn");
        role.setJob_id("j1");
        role.setRole_id("r1");
        role.setRole_name("Ayla");
        role.setRole_level("3");
        return role;
    }

    /**
     * Counts the records in the statistics store that find matches by name, by wrapping each
     * record in a one-element list. Unlike event it does not wait, so callers either await a count
     * or call it after an event they already awaited.
     */
    private long count(String name) {
        return stats.logs("statistics").stream().filter(r -> find(List.of(r), name) != null).count();
    }

    @Test
    public void eachEventReachesTheLogServiceWithItsFields() {
        init();
        RoleStatisBean role = role();
        PayStatisBean pay = new PayStatisBean();
        pay.setAmount(6);
        pay.setOrder_id("o1");
        pay.setChannel("alipay");
        pay.setRole_id("r1");
        pay.setServer_id("s1");

        // The sends are not awaited one by one: each assertion below goes through event, which
        // waits for its own record.
        StatisManager.setRegister("u1");
        StatisManager.setLogin("u1", Map.of("from", "test"));
        StatisManager.enterGame(role);
        StatisManager.setCreateRole(role);
        role.setTask_id("t1");
        StatisManager.setRoleTask(role);
        StatisManager.setPrePay(pay);
        StatisManager.setPayFinish(pay);
        StatisManager.setAccessPage(Map.of("page", "shop"));
        StatisManager.setOnEvent("open_bag", Map.of("slot", 3));
        StatisManager.setBoxId("box7");
        StatisManager.deviceLogin(null);

        Map<String, Object> register = event("statistics", "user_register");
        // The register record carries the user as a map, the channel passed to init (ch1) and a
        // track event type, besides the event name that find matched.
        assertEquals(Map.of("id", "u1"), register.get("user"));
        assertEquals("ch1", register.get("channel"));
        assertEquals("track", ((Map<?, ?>) register.get("event")).get("type"));
        assertEquals("test", field(event("statistics", "user_login"), "from"));
        assertEquals("j1", field(event("statistics", "game_login"), "job_id"));
        assertEquals("Ayla", field(event("statistics", "create_role"), "role_name"));
        assertEquals("t1", field(event("statistics", "role_task"), "task_id"));
        // Numbers come back from the records as Double, so amount 6 is compared as 6.0 and slot 3
        // as 3.0.
        assertEquals(6.0, field(event("statistics", "prepay"), "amount"));
        assertEquals("o1", field(event("statistics", "charge"), "order_id"));
        assertEquals("shop", field(event("statistics", "pv"), "page"));
        assertEquals(3.0, field(event("statistics", "open_bag"), "slot"));
        // init reported its own device login before the box id was set: take the one after it
        Map<String, Object>[] device = new Map[1];
        await("device_login with the box id", () -> stats.logs("statistics").stream()
                .filter(r -> find(List.of(r), "device_login") != null && "box7".equals(r.get("boxid")))
                .peek(r -> device[0] = r).count() > 0);
        assertEquals(0.0, field(device[0], "is_vm"));

        // exit: the box id goes, the user ids it kept go on the next exit; then game events need a login
        StatisManager.exitGame();
        assertEquals("", StatisManager.getBoxId());
        StatisManager.exitGame();
        // enterGame after the two exits has no login behind it, so it sends no game_login and
        // count stays at the one from before exit.
        StatisManager.enterGame(role);
        StatisManager.setOnEvent("after_exit");
        // event waits until after_exit arrives, so a record without boxid shows the box id is no
        // longer sent.
        assertNull(event("statistics", "after_exit").get("boxid"));
        assertEquals(1, count("game_login"));
    }

    @Test
    public void aFailedEventIsKeptAndSentOnTheNextInit() {
        init();
        // The access key id of game1's current statistics credentials; revoking it on the server
        // makes the next upload be refused.
        String oldKey = GMSDKUtil.INSTANCE.getStatisticParameter("game1").getAliYunAccessKeyId();
        stats.revoke(oldKey);
        // From here the server hands out credentials for Tencent, so the refetch after the refusal
        // switches the event store to cls/statistics.
        stats.setPlatform("game1", "tencent");

        StatisManager.setOnEvent("offline_event", Map.of("n", 1));
        // refused (401): the event is kept and new credentials are fetched, for Tencent's log service now
        await("the event kept", () -> StatisticsSql.INSTANCE.query("game1").stream().anyMatch(b -> b.getInfo().contains("offline_event")));
        // getTencentSecretId turns non-null only once the refetched Tencent credentials have
        // arrived.
        await("new credentials", () -> GMSDKUtil.INSTANCE.getStatisticParameter("game1").getTencentSecretId() != null);
        StatisManager.setOnEvent("with_new_credentials");
        // Events sent with the new credentials land in the cls/statistics store, still with the
        // channel ch1 from init.
        assertEquals("ch1", event("cls/statistics", "with_new_credentials").get("channel"));
        // The refused offline_event is absent from the first store.
        assertNull(find(stats.logs("statistics"), "offline_event"));

        // The next init sends what StatisticsSql kept: the resent record carries appid game1 and n
        // as 1.0, and the row is deleted once it is sent.
        init();
        Map<String, Object> resent = event("cls/statistics", "offline_event");
        assertEquals("game1", resent.get("appid"));
        assertEquals(1.0, field(resent, "n"));
        await("the kept event deleted", () -> StatisticsSql.INSTANCE.query("game1").isEmpty());
    }

    @Test
    public void anEventSentWhileASecondInitRunsReachesTheLogService() {
        init();
        // The callback of the second init; its success field stays null until that init succeeds.
        SDKConfigureTest.Answer second = new SDKConfigureTest.Answer();
        SDKConfigure.init(activity, "game1", "key1", "ch1", true, second);

        // the main looper is not idled before the event, so the second policy answer is not handled yet
        StatisManager.setOnEvent("during_second_init", "game1");
        event("statistics", "during_second_init");
        // Only after the event is the second init awaited, so the test also proves it finishes.
        await("the second init", () -> second.success != null);
    }

    @Test
    public void durationsOfTheGameAndTheBoxAreReported() {
        // Set before init, because init registers game1 with the policy map; this makes a
        // 60-second reporting period.
        policy.put("duration_period", 60);
        init();
        StatisManager.setLogin("u1");
        StatisManager.enterGame(role());

        // idleFor advances the main looper's clock by 60 s and runs what falls due, so one
        // game_duration of 60 with the role's server s1 is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Map<String, Object> first = event("statistics", "game_duration");
        assertEquals(60.0, field(first, "duration"));
        assertEquals("s1", field(first, "servid"));

        ExpandInfoBean expand = new ExpandInfoBean();
        expand.setRoleLevel("12");
        expand.setExpandInfo(Map.of("vip", 3));
        // Expand info set here rides on later duration records: the 5-second record checked below
        // carries role_level 12 and vip 3.
        StatisManager.setExpandInfo(expand);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Pausing after 5 s reports a 5-second duration. The 100 s idled while paused are not
        // counted, and with the 7 s after resume and exitGame there are three game_duration
        // records in all.
        StatisManager.pauseDurationEvent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        StatisManager.resumeDurationEvent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        StatisManager.exitGame();
        await("three game durations", () -> count("game_duration") == 3);
        List<Map<String, Object>> logs = stats.logs("statistics");
        // Picks the record whose duration is 5. It skips records without properities, since field
        // would fail on them.
        Map<String, Object> paused = logs.stream().filter(r -> Double.valueOf(5).equals(r.get("properities") == null ? null : field(r, "duration"))).findFirst().get();
        assertEquals("12", field(paused, "role_level"));
        assertEquals(3.0, field(paused, "vip"));

        // in the box, the time after a login is the box's
        SDKConstant.INSTANCE.setAccessAppInfo(new AccessAppInfo(AccessAppInfo.Name.BOX_996, "box1", true));
        // After the 60 s idle, this login inside the box yields an app_duration rather than a
        // game_duration, carrying the box id from AccessAppInfo.
        StatisManager.setLogin("u2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Map<String, Object> box = event("statistics", "app_duration");
        assertEquals(60.0, field(box, "duration"));
        assertEquals("box1", box.get("boxid"));
    }

    @Test
    public void deviceLoginWaitsForBothLookupsAndARegisteredApp() {
        init();
        InitParameter game = GMSDKUtil.getInitParameter("game1");
        // Cleared first, so the assertions see only what the two lookup calls below set.
        game.setReportDeviceLogin(false);
        // Marks the IP lookup as not answered yet.
        SDKConfigure.MIPHasCallback = false;

        // The OAID lookup alone leaves the flag false while MIPHasCallback is false.
        StatisConstant.INSTANCE.setDeviceStartOAID();
        assertFalse("no device_login before the IP lookup answers", game.isReportDeviceLogin());
        SDKConfigure.MIPHasCallback = true;
        // With both lookups done, the flag on game1's InitParameter is set.
        StatisConstant.INSTANCE.setDeviceStartIP();
        assertTrue(game.isReportDeviceLogin());

        // no app registered yet: nothing to report, and no failure
        Map<String, InitParameter> apps = GMSDKUtil.INSTANCE.getInitParameterMap();
        GMSDKUtil.INSTANCE.setInitParameterMap(null);
        StatisConstant.INSTANCE.setDeviceStartOAID();
        StatisConstant.INSTANCE.setDeviceStartIP();
        GMSDKUtil.INSTANCE.setInitParameterMap(apps);
    }
}
