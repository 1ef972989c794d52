/*
 * Runs RequestManager launches for SQC players against a local server and checks what each launch
 * writes into the streaming bundle and into the server's state. The player helper registers a
 * login token with the server and builds the launch bundle, and HttpApiDispatchTest reuses it. The
 * tests cover a full launch, queueing while the device is taken, leaving the queue on stop, an
 * async launch whose task never finishes, and location formatting under a comma-decimal locale.
 */
package com.zallevan.client.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.dispatch.HttpApiDispatchTest;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.utils.AccessDomainStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import standin.StandInServer;
import standin.StreamPaths;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    private StandInServer server;
    private StreamPaths cloud;
    /**
     * The singleton itself; recycling it in tearDown clears whatever each test launched.
     */
    private final RequestManager rm = RequestManager.getInstance();
    private Context context;

    @Before
    public void setUp() {
        com.cylara.utils.ContextHolder.init(RuntimeEnvironment.getApplication());
        server = StandInServer.start();
        cloud = server.area(StreamPaths.class);
        context = RuntimeEnvironment.getApplication();
        // Every launch in these tests runs on SQC, not CPC.
        CloudAppClientInternal.setPlatformCpc(false);
        AccessDomainStore.saveAvailableDomain(IRequest.getEnv(), server.url() + "/");
    }

    @After
    public void tearDown() {
        rm.recycle();
        server.stop();
    }

    /** The launch bundle of a player the operator signed up: its login token is registered with the server. */
    public static Bundle player(StreamPaths cloud, String userId) {
        // The bundle's accessToken equals this login token, which the server expects for the user.
        cloud.user(userId).loginToken = "login-" + userId;
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("userPhoneId", "phone-" + userId);
        b.putString("accessToken", "login-" + userId);
        b.putString("pkgName", "com.example.game");
        b.putString("traceCode", "trace-" + userId);
        return b;
    }

    @Test
    public void launchFillsTheStreamingBundleFromTheServer() throws Exception {
        cloud.memberId = "m1";
        JSONObject profile = new JSONObject().put("fps", 30).put("bitrate", 4000);
        // The profile keyed by the device model is written to profile.json in the config dir and
        // compared as UTF-8 below.
        cloud.profiles.put(android.os.Build.MODEL, profile);
        JSONObject strings = new JSONObject().put("streamsdk_ui_loading_text", "Loading");
        cloud.i18n.put("m1/en", strings); // Robolectric's locale is en-US
        rm.putBundle(player(cloud, "u1"));
        rm.start(context);

        Bundle b = rm.getBundle();
        StreamPaths.User user = cloud.users.get("u1");
        StreamPaths.Device device = cloud.devices.get(0);
        // The launch replaces the login token in accessToken with the user's RTC token and adds
        // secretKey.
        assertEquals(user.rtcAccessToken, b.getString("accessToken"));
        assertEquals(user.rtcSecretKey, b.getString("secretKey"));
        assertEquals("u1", device.owner);
        assertTrue("the launch waited for the device to boot", device.booted);
        assertEquals(device.id, b.getString("deviceId"));
        assertTrue(b.getString("roomSession").startsWith("room-"));
        assertTrue(b.getString("token").startsWith("player-"));
        assertEquals("m1", b.getString("memberId"));
        assertEquals(profile.toString(), new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                com.cylara.acsdk.core.AcsConfig.getConfigDir(), "profile.json")), "UTF-8"));
        // the member's language package, fetched in the background
        HttpApiDispatchTest.waitFor(() -> strings.toString().equals(
                com.zallevan.client.utils.Utils.getPreferences().getString(com.zallevan.client.config.LanguageConfig.KEY_CONFIG, null)));
        // obsInfoUrl is built under the server's /fastcloud-api/ path.
        assertTrue(b.getString("obsInfoUrl").startsWith(server.url() + "/fastcloud-api/"));
        // no SIM: the first portmap (CMCC) gives the address and its first port
        JSONObject cmcc = new org.json.JSONArray(b.getString("portmaps")).getJSONObject(0);
        assertEquals(cmcc.getString("publicIp"), b.getString("address"));
        // The expected port is device.aport + 1, so the bundle takes the portmap's port rather
        // than the device's own.
        assertEquals(device.aport + 1, b.getInt("aport"));
        assertEquals(1, b.getInt("atype"));
        assertTrue("the queue turn was used up by the launch", cloud.granted.isEmpty());
    }

    @Test
    public void busyServerQueuesTheLaunchUntilADeviceIsFree() throws Exception {
        // u1 takes the device first; u2's start then returns while u2 waits at queue index 1 with
        // a queue token.
        rm.putBundle(player(cloud, "u1"));
        rm.start(context);
        String firstRoom = rm.getBundle().getString("roomSession");

        rm.putBundle(player(cloud, "u2"));
        rm.start(context);
        com.zallevan.client.queue.QueueManager queue = com.zallevan.client.queue.QueueManager.getInstance();
        assertEquals(1, queue.queueIndex);
        assertNotNull(queue.queueToken);
        // After 300 ms u2 is still first in line and has no room session.
        Thread.sleep(300);
        assertEquals("still waiting while u1 plays", 1, queue.queueIndex);
        assertEquals(null, rm.getBundle().getString("roomSession"));

        cloud.release("u1");
        long end = System.currentTimeMillis() + 10_000; // the queue asks for the place once a second
        // Waits up to 10 seconds for the queue to finish u2's launch and fill its token.
        while (rm.getBundle().getString("token") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull("u2 got the device after u1 left", rm.getBundle().getString("token"));
        assertEquals("u2", cloud.devices.get(0).owner);
        // u2 gets a new room, and the server's waiting list is empty.
        assertFalse(firstRoom.equals(rm.getBundle().getString("roomSession")));
        assertTrue(cloud.waiting.isEmpty());
    }

    @Test
    public void stoppingAQueuedLaunchLeavesTheServersQueue() throws Exception {
        rm.putBundle(player(cloud, "u1"));
        rm.start(context);
        rm.putBundle(player(cloud, "u2"));
        rm.start(context);
        // u2 is queued on the server; stop must remove it from both the waiting list and the
        // granted list.
        assertTrue(cloud.waiting.contains("u2"));

        CloudAppClient.stop();
        HttpApiDispatchTest.waitFor(() -> !cloud.waiting.contains("u2") && !cloud.granted.contains("u2"));
    }

    @Test
    public void anAsyncLaunchWhoseTaskStaysUnfinishedFailsAfterItsRetries() throws Exception {
        // The server answers four times that the task is unfinished; with the queue off, start
        // must throw an AcsPlayerException whose origin code holds 15003.
        cloud.unfinishedTaskPolls = 4;
        CloudAppClientInternal.LaunchOptions.IS_ASYNC = true;
        Bundle b = player(cloud, "u1");
        b.putBoolean("useQueue", false);
        rm.putBundle(b);
        try {
            rm.start(context);
            fail("launched after " + cloud.unfinishedTaskPolls + " unfinished answers");
        } catch (Exception e) {
            assertTrue(((AcsPlayerException) e).getOriginCode().contains("15003"));
        } finally {
            // IS_ASYNC is static, so it is reset even on failure to keep it from reaching other
            // tests.
            CloudAppClientInternal.LaunchOptions.IS_ASYNC = false;
        }
    }

    @Test
    public void theLocationIsSentWithDecimalPointsInACommaLocale() throws Exception {
        Locale before = Locale.getDefault();
        // The German locale writes decimals with a comma, which would clash with the comma between
        // longitude and latitude.
        Locale.setDefault(Locale.GERMANY);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location at = new Location(LocationManager.GPS_PROVIDER);
            at.setLongitude(116.397);
            at.setLatitude(39.908);
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at);
            rm.putBundle(player(cloud, "u1"));
            rm.start(context);
            // 116.397 and 39.908 are rounded to two decimals with points, giving 116.40,39.91.
            assertEquals("116.40,39.91", rm.getBundle().getString("location"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
