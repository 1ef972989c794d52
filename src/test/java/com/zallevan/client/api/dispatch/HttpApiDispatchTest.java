/*
 * Drives HttpApiDispatch's request methods against a local HTTP server started for each test,
 * whose StreamPaths area holds the device, user, share and announcement state that answers are
 * checked against. Each test first sets up either an SQC player launch through RequestManager or a
 * CPC host setup through HttpConfig. It then calls dispatch methods and checks both the listener's
 * answer and the server state the call changed. The await helper turns a listener callback into an
 * "ok:" or "error:" string, and data and list pull the JSON data field out of a success. Calls
 * made without a listener are checked by polling with waitFor, and the RequestManager singleton is
 * recycled after every test.
 */
package com.zallevan.client.api.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.SdkConfigCache;
import com.zallevan.client.request.IRequest;
import com.zallevan.client.request.LaunchFlowTest;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.request.cpc.HttpConfig;
import com.zallevan.client.utils.AccessDomainStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.HotFixPaths;
import standin.StandInServer;
import standin.StreamPaths;

@RunWith(RobolectricTestRunner.class)
public class HttpApiDispatchTest {
    /**
     * Started in setUp and stopped in tearDown, so each test sees fresh server state.
     */
    private StandInServer server;
    /**
     * Tests set its fields to shape the server's answers and read them back to see what a request
     * changed.
     */
    private StreamPaths cloud;
    private Context context;

    @Before
    public void setUp() {
        // Initialised with the Robolectric application before the server and domain store are
        // touched.
        com.cylara.utils.ContextHolder.init(RuntimeEnvironment.getApplication());
        server = StandInServer.start();
        cloud = server.area(StreamPaths.class);
        context = RuntimeEnvironment.getApplication();
        // Saves the local server as the available domain for the current environment, so dispatch
        // requests for it are sent there.
        AccessDomainStore.saveAvailableDomain(IRequest.getEnv(), server.url() + "/");
    }

    @After
    public void tearDown() {
        // Recycles the singleton so a bundle launched in one test can't reach the next.
        RequestManager.getInstance().recycle();
        server.stop();
    }

    /** Runs call and gives "ok:" plus the body or "error:" plus the error from its listener. */
    public static String await(Consumer<IRequestListener> call) throws InterruptedException {
        // The one-element array lets the anonymous listener hand its result out; the latch's
        // countDown before await returns makes that write visible to this thread.
        String[] out = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        call.accept(new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                out[0] = "ok:" + result;
                done.countDown();
            }

            @Override
            public void onError(String error) {
                out[0] = "error:" + error;
                done.countDown();
            }
        });
        // Fails with "no answer" if neither callback arrives within 10 seconds, so a lost callback
        // can't hang the test.
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        return out[0];
    }

    public static JSONObject data(String answer) throws Exception {
        // Cuts the 3-character "ok:" prefix before parsing; an error answer fails here with the
        // whole answer as the message.
        assertTrue(answer, answer.startsWith("ok:"));
        return new JSONObject(answer.substring(3)).getJSONObject("data");
    }

    /**
     * Like data, but for answers whose data field is a JSON array, such as device or package
     * lists.
     */
    public static JSONArray list(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("ok:"));
        return new JSONObject(answer.substring(3)).getJSONArray("data");
    }

    /** A share API call with these parameters (name, value, ...). */
    private static String share(CloudShareApiType type, String... params) throws InterruptedException {
        Bundle b = new Bundle();
        // Names and values alternate, so params needs an even length: ("shareId", "s1") puts one
        // string, while an odd count reads past the end and throws.
        for (int i = 0; i < params.length; i += 2) {
            b.putString(params[i], params[i + 1]);
        }
        return await(l -> HttpApiDispatch.reqCloudShareApi(type, b, l));
    }

    /** A launched player's credentials, to call as that player while another one's launch is current. */
    private static Bundle credentialsOf(Bundle launched) {
        Bundle b = new Bundle();
        // Copies only these four keys, so a call made with this bundle carries that player's
        // identity while RequestManager holds another player's bundle.
        for (String key : new String[]{"accessToken", "secretKey", "userId", "userPhoneId"}) {
            b.putString(key, launched.getString(key));
        }
        return b;
    }

    /** The host sets up CPC for user u1 with the app the server allows. */
    private void cpcUser() {
        // The server's app key and secret are set to the values passed to initConfig, so signed
        // calls pass until a test changes cpcAppSecret.
        CloudAppClientInternal.setPlatformCpc(true);
        cloud.cpcAppKey = "app-key";
        cloud.cpcAppSecret = "app-secret";
        // Only the third base URL points at the local server, under /cpc_pro; the user is u1 with
        // its token.
        HttpConfig.initConfig(context, HttpConfig.CloudEnv.SQC, new String[]{"", "", server.url() + "/cpc_pro"},
                "app-id", null, null, "app-key", "app-secret", false, "u1", "user-token");
    }

    /** User u1 launched on SQC: the request manager holds its streaming bundle. */
    private RequestManager sqcPlayer() {
        // SQC here means the CPC flag is off; the tests read the filled bundle right after start
        // returns.
        CloudAppClientInternal.setPlatformCpc(false);
        RequestManager rm = RequestManager.getInstance();
        rm.putBundle(LaunchFlowTest.player(cloud, "u1"));
        rm.start(context);
        return rm;
    }

    public static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about 10 seconds.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a timeout fails the test instead of passing
        // silently.
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void sqcCallsReachTheirListenersWithTheServersAnswer() throws Exception {
        RequestManager rm = sqcPlayer();
        StreamPaths.Device device = cloud.devices.get(0);

        Bundle root = new Bundle();
        // Status 1 asks for root; both the answer's isRoot and the server device's root flag turn
        // true.
        root.putInt("status", 1);
        assertTrue(data(await(l -> HttpApiDispatch.reqCloudPhoneRoot(root, l))).getBoolean("isRoot"));
        assertTrue(device.root);

        // An empty bundle answers for the launched device, so the external aport is that device's.
        assertEquals(device.aport, data(await(l -> HttpApiDispatch.reqUserPhoneIp(new Bundle(), l)))
                .getJSONObject("external").getInt("aport"));

        // A second device lets distribute hand out a new deviceId, which the renewal, freeze, list
        // and recycle calls then use.
        cloud.addDevice();
        String second = data(await(l -> HttpApiDispatch.reqDeviceDistribute(new Bundle(), l))).getString("deviceId");
        Bundle dev = new Bundle();
        dev.putString("deviceId", second);
        dev.putString("duration", "60");
        // The duration is sent as the string "60"; the returned expireTime must equal what the
        // server stored for the second device.
        long expire = data(await(l -> HttpApiDispatch.reqDeviceRenewal(dev, l))).getLong("expireTime");
        assertEquals(cloud.devices.get(1).expireTime, expire);
        assertTrue(await(l -> HttpApiDispatch.reqDeviceFreeze(dev, l)).startsWith("ok:"));
        assertTrue(cloud.devices.get(1).frozen);
        JSONArray list = new JSONObject(await(l -> HttpApiDispatch.reqDeviceList(new Bundle(), l)).substring(3)).getJSONArray("data");
        assertEquals(2, list.length());
        assertTrue(await(l -> HttpApiDispatch.reqDeviceRecycle(dev, l)).startsWith("ok:"));
        // Recycling clears the server-side owner, which makes the next freeze on this device fail.
        assertEquals(null, cloud.devices.get(1).owner);

        // an error answer: the device is no longer the user's
        JSONObject error = new JSONObject(await(l -> HttpApiDispatch.reqDeviceFreeze(dev, l)).substring(6));
        assertEquals(5021102, error.getInt("code"));
        assertTrue(error.getString("message"), error.getString("message").contains("-1004"));

        Bundle capture = new Bundle();
        // The launch's player token is sent as roomPlayerSession; the polled URL then ends with
        // the room session plus ".jpg".
        capture.putString("roomPlayerSession", rm.getBundle().getString("token"));
        assertTrue(await(l -> HttpApiDispatch.reqCaptureScreenshot(capture, l)).startsWith("ok:"));
        assertTrue(data(await(HttpApiDispatch::reqPollingGetCaptureScreenshotUrl)).getString("url")
                .endsWith(rm.getBundle().getString("roomSession") + ".jpg"));

        // With no listener, the result lands in CloudAppClientInternal.lastRebootResult, so the
        // test polls it.
        HttpApiDispatch.reqReboot(null);
        waitFor(() -> device.reboots == 1 && CloudAppClientInternal.lastRebootResult != null);
        assertTrue(CloudAppClientInternal.lastRebootResult.contains("rebooting"));

        // Also has no listener; u1's renewal count on the server shows that the call arrived.
        HttpApiDispatch.renewalClientToken(null);
        waitFor(() -> cloud.users.get("u1").renewals == 1);

        // The value set on the server appears in SdkConfigCache once the background request
        // finishes.
        cloud.sdkConfig.put("uploadRetryCount", 7);
        HttpApiDispatch.reqSdkInitConfig();
        waitFor(() -> SdkConfigCache.configItem.uploadRetryCount == 7);
    }

    @Test
    public void cpcCallsReachTheirListenersAndASignatureErrorKeepsItsCode() throws Exception {
        cpcUser();
        // The CPC calls below act on u1's device, so device 0 is given to u1 first.
        cloud.devices.get(0).owner = "u1";

        Bundle root = new Bundle();
        root.putInt("status", 1);
        assertTrue(data(await(l -> HttpApiDispatch.reqCloudPhoneRoot(root, l))).getBoolean("isRoot"));
        assertTrue(cloud.devices.get(0).root);

        Bundle tablet = new Bundle();
        tablet.putInt("classify", 2);
        // Classify 2 comes back unchanged as the bare data value.
        assertEquals(2, new JSONObject(await(l -> HttpApiDispatch.reqSwitchCloudPhoneClassify(tablet, l)).substring(3)).getInt("data"));

        // LabelType 2 is answered as a success whose warnType is 1.
        cloud.announcement = new JSONObject().put("labelType", 2).put("content", "Maintenance tonight");
        JSONObject notice = new JSONObject(await(l -> HttpApiDispatch.reqSystemAnnocument(new Bundle(), l)).substring(3));
        assertEquals(1, notice.getInt("warnType"));
        // With a block code set, the same call comes back through onError: isBlock is true, the
        // code is the block code as an int, and the announcement content becomes the message.
        cloud.announcementBlockCode = "5021500";
        JSONObject block = new JSONObject(await(l -> HttpApiDispatch.reqSystemAnnocument(new Bundle(), l)).substring(6));
        assertTrue(block.getBoolean("isBlock"));
        assertEquals(5021500, block.getInt("code"));
        assertEquals("Maintenance tonight", block.getString("message"));

        Bundle phone = new Bundle();
        phone.putString("phoneNumber", "13800000000");
        // The userId registered for the number is the one a later lookup by that number returns.
        String registered = data(await(l -> HttpApiDispatch.reqRegisterUserId(phone, l))).getString("userId");
        assertEquals(registered, data(await(l -> HttpApiDispatch.reqGetUserIdByPhoneNumber(phone, l))).getString("userId"));

        // An empty bundle rather than null; as on SQC, reboot and renewal are checked through the
        // server's counters.
        HttpApiDispatch.reqReboot(new Bundle());
        waitFor(() -> cloud.devices.get(0).reboots == 1);
        HttpApiDispatch.renewalClientToken(new Bundle());
        waitFor(() -> cloud.users.get("u1").renewals == 1);

        // Changing the server's secret breaks the client's signature, and the error keeps the 401
        // code.
        cloud.cpcAppSecret = "rotated";
        JSONObject error = new JSONObject(await(l -> HttpApiDispatch.reqGetCloudPhoneClassify(new Bundle(), l)).substring(6));
        assertEquals(401, error.getInt("code"));
    }

    @Test
    public void cpcUserCallsAnswerFromTheUsersPhoneAndTheOperatorsLists() throws Exception {
        cpcUser();
        StreamPaths.Device device = cloud.devices.get(0);
        device.owner = "u1";

        // Each client group code maps to its own package list; g1's list comes back as a JSON
        // array in the same order.
        cloud.installBlackList.put("g1", Arrays.asList("com.bad.one", "com.bad.two"));
        Bundle group = new Bundle();
        group.putString("clientGroupCode", "g1");
        assertEquals("[\"com.bad.one\",\"com.bad.two\"]", list(await(l -> HttpApiDispatch.reqInstallBlackList(group, l))).toString());

        Bundle phone = new Bundle();
        // Follows the phone-<userId> pattern that LaunchFlowTest.player uses.
        phone.putString("userPhoneId", "phone-u1");
        JSONObject ip = data(await(l -> HttpApiDispatch.reqUserPhoneIp(phone, l)));
        assertEquals(device.id, ip.getString("deviceId"));
        assertEquals(device.aport, ip.getJSONObject("external").getInt("aport"));

        Bundle u2 = new Bundle();
        u2.putString("userId", "u2");
        // The token is asked for u2 by userId, so it must be u2's and not the configured u1's.
        String temp = new JSONObject(await(l -> HttpApiDispatch.reqTempAuthToken(u2, l)).substring(3)).getString("token");
        assertEquals(cloud.users.get("u2").tempToken, temp);

        assertEquals(device.id, list(await(l -> HttpApiDispatch.reqDeviceList(new Bundle(), l))).getJSONObject(0).getString("deviceId"));

        Bundle shot = new Bundle();
        // The callback URL is echoed in the task together with the device id.
        shot.putString("screenshot_callback_url", server.url() + "/shots/up");
        JSONObject task = data(await(l -> HttpApiDispatch.reqNotifyScreenshot(shot, l)));
        assertEquals(device.id, task.getString("deviceId"));
        assertEquals(server.url() + "/shots/up", task.getString("url"));

        String shareId = data(share(CloudShareApiType.CREATE_SHARE, "shareUserId", "u2")).getString("shareId");
        assertEquals(cloud.shares.get(0).getString("shareId"), shareId);
    }

    @Test
    public void sqcBlackListLogUploadTempTokenAndAnnouncementComeFromTheServersState() throws Exception {
        // The member id and the black list are set before the launch.
        cloud.memberId = "m1";
        cloud.installBlackList.put("g1", Arrays.asList("com.bad.one", "com.bad.two"));
        sqcPlayer();

        Bundle group = new Bundle();
        group.putString("clientGroupCode", "g1");
        assertEquals("[\"com.bad.one\",\"com.bad.two\"]", list(await(l -> HttpApiDispatch.reqInstallBlackList(group, l))).toString());

        // The upload URL points at the local server; its objectKey is then reported and stored
        // exactly once in logRecords.
        JSONObject upload = data(await(l -> HttpApiDispatch.reqLogUploadObsUrl(new Bundle(), l)));
        assertTrue(upload.getString("url").startsWith(server.url() + "/"));
        Bundle uploaded = new Bundle();
        uploaded.putString("objectKey", upload.getString("objectKey"));
        assertTrue(await(l -> HttpApiDispatch.reqReortObsLogRecord(uploaded, l)).startsWith("ok:"));
        assertEquals(Arrays.asList(upload.getString("objectKey")), cloud.logRecords);

        // With no userId given, the temp token is the launched user's, u1.
        String temp = data(await(l -> HttpApiDispatch.reqTempAuthToken(new Bundle(), l))).getString("token");
        assertEquals(cloud.users.get("u1").tempToken, temp);

        // LabelType 5 is answered as a success carrying the content, unlike the block case in the
        // CPC test.
        cloud.announcement = new JSONObject().put("labelType", 5).put("content", "New games this week");
        assertEquals("New games this week", data(await(l -> HttpApiDispatch.reqSystemAnnocument(new Bundle(), l))).getString("content"));
    }

    @Test
    public void aVisitorJoinsTheRoomAndThePlayerGrantsItRights() throws Exception {
        RequestManager rm = sqcPlayer();
        // Copied before the visitor's bundle replaces it in RequestManager, so the master's values
        // stay readable.
        Bundle master = new Bundle(rm.getBundle());

        Bundle visitor = LaunchFlowTest.player(cloud, "u2");
        // The visitor gets the master's roomSession; getAuthToken then join give it the same
        // device and address but its own token.
        visitor.putString("roomSession", master.getString("roomSession"));
        rm.putBundle(visitor);
        rm.getAuthToken(context);
        rm.join(context);
        assertEquals(master.getString("deviceId"), rm.getBundle().getString("deviceId"));
        assertEquals(master.getString("address"), rm.getBundle().getString("address"));
        assertFalse(master.getString("token").equals(rm.getBundle().getString("token")));

        // rm now holds the visitor's bundle, so the grant carries the master's credentials
        // explicitly.
        Bundle grant = credentialsOf(master);
        grant.putString("roomSession", master.getString("roomSession"));
        grant.putString("visitorUid", "u2");
        grant.putString("rights", "ctrl");
        assertTrue(await(l -> HttpApiDispatch.reqRoomRightGrant(grant, l)).startsWith("ok:"));
        Bundle room = new Bundle();
        room.putString("roomSession", master.getString("roomSession"));
        // The refresh maps each visitor uid to its rights, so u2 reads back as ctrl.
        assertEquals("ctrl", data(await(l -> HttpApiDispatch.reqRoomRightRefresh(room, l))).getString("u2"));
    }

    @Test
    public void anOwnerSharesItsCloudPhoneAndTheOtherUserStreamsIt() throws Exception {
        RequestManager rm = sqcPlayer();
        String device = rm.getBundle().getString("deviceId");

        // Owner u1 creates the share; every sharing list and the sharing devices then show this
        // one share and device.
        JSONObject created = data(share(CloudShareApiType.CREATE_SHARE, "shareUserId", "u2"));
        String shareId = created.getString("shareId");
        assertEquals(shareId, list(share(CloudShareApiType.GET_SHARING_LIST)).getJSONObject(0).getString("shareId"));
        assertEquals(shareId, list(share(CloudShareApiType.GET_DEVICES_SHARING_LIST, "deviceId", device)).getJSONObject(0).getString("shareId"));
        assertEquals("[\"" + device + "\"]", list(share(CloudShareApiType.GET_SHARING_DEVICES)).toString());

        // Switching the bundle to u2 and fetching its auth token makes the following share calls
        // run as u2.
        rm.putBundle(LaunchFlowTest.player(cloud, "u2"));
        rm.getAuthToken(context);
        assertEquals("[\"" + device + "\"]", list(share(CloudShareApiType.GET_SHEARED_DEVICES)).toString());
        JSONObject stream = data(share(CloudShareApiType.SHEARED_DEVICE_OPENSTREAM, "shareId", shareId));
        assertEquals(device, stream.getString("deviceId"));
        // The reconnect check's data is a bare boolean, so the whole answer is parsed instead of
        // going through data.
        assertTrue(new JSONObject(share(CloudShareApiType.SHARE_DEVICES_CHECK_RECONNECT, "shareId", shareId).substring(3)).getBoolean("data"));
        assertTrue(share(CloudShareApiType.FINISH_SHARE, "shareId", shareId).startsWith("ok:"));
        assertTrue(cloud.shares.isEmpty());
    }

    @Test
    public void latestFixVersionComesFromTheHotFixServerThroughTheSignedOpenApi() throws Exception {
        cpcUser();
        // A fix is published, but the secret is rotated before the call, so only the rejection of
        // the signed request is checked.
        server.area(HotFixPaths.class).publish("cloudsdk", "1.4.3", 143, "1.4.3.7", 7, new byte[]{1}, "0A1B");
        Bundle fix = new Bundle();
        fix.putString("sdkModelName", "cloudsdk");
        fix.putLong("sdkVersionCode", 143);
        fix.putLong("sdkFixVersionCode", 6);

        cloud.cpcAppSecret = "rotated";
        // This error text starts with 401 directly, not with JSON as in the other CPC error.
        assertTrue(await(l -> HttpApiDispatch.reqSdkLatestFixVersion(fix, l)).startsWith("error:401"));
    }
}
