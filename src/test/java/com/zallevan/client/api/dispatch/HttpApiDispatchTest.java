package com.zallevan.client.api.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.SdkConfigCache;
import com.zallevan.client.request.IRequest;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.request.cpc.HttpConfig;
import com.zallevan.client.utils.StreamSdkE;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.HotFixPaths;
import standin.StandInServer;
import standin.StreamPaths;

@RunWith(RobolectricTestRunner.class)
public class HttpApiDispatchTest {
    private StandInServer server;
    private StreamPaths cloud;
    private Context context;

    @Before
    public void setUp() {
        com.cylara.utils.ContextHolder.init(RuntimeEnvironment.getApplication());
        server = StandInServer.start();
        cloud = server.area(StreamPaths.class);
        context = RuntimeEnvironment.getApplication();
        StreamSdkE.saveAvailableDomain(IRequest.getEnv(), server.url() + "/");
    }

    @After
    public void tearDown() {
        RequestManager.getInstance().recycle();
        server.stop();
    }

    /** Runs call and gives "ok:" plus the body or "error:" plus the error from its listener. */
    public static String await(Consumer<IRequestListener> call) throws InterruptedException {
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
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        return out[0];
    }

    public static JSONObject data(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("ok:"));
        return new JSONObject(answer.substring(3)).getJSONObject("data");
    }

    public static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void sqcCallsReachTheirListenersWithTheServersAnswer() throws Exception {
        CloudAppClientInternal.setPlatformCpc(false);
        RequestManager rm = RequestManager.getInstance();
        rm.putBundle(com.zallevan.client.request.LaunchFlowTest.player("u1"));
        rm.start(context);
        StreamPaths.Device device = cloud.devices.get(0);

        Bundle root = new Bundle();
        root.putInt("status", 1);
        assertTrue(data(await(l -> HttpApiDispatch.reqCloudPhoneRoot(root, l))).getBoolean("isRoot"));
        assertTrue(device.root);

        assertEquals(device.address, data(await(l -> HttpApiDispatch.reqUserPhoneIp(new Bundle(), l)))
                .getJSONObject("external").getString("address"));

        cloud.addDevice();
        String second = data(await(l -> HttpApiDispatch.reqDeviceDistribute(new Bundle(), l))).getString("deviceId");
        Bundle dev = new Bundle();
        dev.putString("deviceId", second);
        dev.putString("duration", "60");
        long expire = data(await(l -> HttpApiDispatch.reqDeviceRenewal(dev, l))).getLong("expireTime");
        assertEquals(cloud.devices.get(1).expireTime, expire);
        assertTrue(await(l -> HttpApiDispatch.reqDeviceFreeze(dev, l)).startsWith("ok:"));
        assertTrue(cloud.devices.get(1).frozen);
        JSONArray list = new JSONObject(await(l -> HttpApiDispatch.reqDeviceList(new Bundle(), l)).substring(3)).getJSONArray("data");
        assertEquals(2, list.length());
        assertTrue(await(l -> HttpApiDispatch.reqDeviceRecycle(dev, l)).startsWith("ok:"));
        assertEquals(null, cloud.devices.get(1).owner);

        // an error answer: the device is no longer the user's
        JSONObject error = new JSONObject(await(l -> HttpApiDispatch.reqDeviceFreeze(dev, l)).substring(6));
        assertEquals(5021102, error.getInt("code"));
        assertTrue(error.getString("message"), error.getString("message").contains("-1004"));

        Bundle capture = new Bundle();
        capture.putString("roomPlayerSession", rm.getBundle().getString("token"));
        assertTrue(await(l -> HttpApiDispatch.reqCaptureScreenshot(capture, l)).startsWith("ok:"));
        assertTrue(data(await(HttpApiDispatch::reqPollingGetCaptureScreenshotUrl)).getString("url")
                .endsWith(rm.getBundle().getString("roomSession") + ".jpg"));

        HttpApiDispatch.reqReboot(null);
        waitFor(() -> device.reboots == 1 && CloudAppClientInternal.lastRebootResult != null);
        assertTrue(CloudAppClientInternal.lastRebootResult.contains("rebooting"));

        HttpApiDispatch.renewalClientToken(null);
        waitFor(() -> cloud.users.get("u1").renewals == 1);

        cloud.sdkConfig.put("uploadRetryCount", 7);
        HttpApiDispatch.reqSdkInitConfig();
        waitFor(() -> SdkConfigCache.configItem.uploadRetryCount == 7);
    }

    @Test
    public void cpcCallsReachTheirListenersAndASignatureErrorKeepsItsCode() throws Exception {
        CloudAppClientInternal.setPlatformCpc(true);
        cloud.cpcAppKey = "app-key";
        cloud.cpcAppSecret = "app-secret";
        HttpConfig.initConfig(context, HttpConfig.CloudEnv.SQC, new String[]{"", "", server.url() + "/cpc_pro"},
                "app-id", null, null, "app-key", "app-secret", false, "u1", "user-token");
        cloud.devices.get(0).owner = "u1";

        Bundle root = new Bundle();
        root.putInt("status", 1);
        assertTrue(data(await(l -> HttpApiDispatch.reqCloudPhoneRoot(root, l))).getBoolean("isRoot"));
        assertTrue(cloud.devices.get(0).root);

        Bundle tablet = new Bundle();
        tablet.putInt("classify", 2);
        assertEquals(2, new JSONObject(await(l -> HttpApiDispatch.reqSwitchCloudPhoneClassify(tablet, l)).substring(3)).getInt("data"));
        assertEquals(2, new JSONObject(await(l -> HttpApiDispatch.reqGetCloudPhoneClassify(new Bundle(), l)).substring(3)).getInt("data"));

        JSONObject notice = new JSONObject(await(l -> HttpApiDispatch.reqSystemAnnocument(new Bundle(), l)).substring(3));
        assertEquals(1, notice.getInt("warnType"));

        Bundle phone = new Bundle();
        phone.putString("phoneNumber", "13800000000");
        String registered = data(await(l -> HttpApiDispatch.reqRegisterUserId(phone, l))).getString("userId");
        assertEquals(registered, data(await(l -> HttpApiDispatch.reqGetUserIdByPhoneNumber(phone, l))).getString("userId"));

        HttpApiDispatch.reqReboot(new Bundle());
        waitFor(() -> cloud.devices.get(0).reboots == 1);
        HttpApiDispatch.renewalClientToken(new Bundle());
        waitFor(() -> cloud.users.get("u1").renewals == 1);

        cloud.cpcAppSecret = "rotated";
        JSONObject error = new JSONObject(await(l -> HttpApiDispatch.reqGetCloudPhoneClassify(new Bundle(), l)).substring(6));
        assertEquals(401, error.getInt("code"));
    }

    @Test
    public void latestFixVersionComesFromTheHotFixServerThroughTheSignedOpenApi() throws Exception {
        CloudAppClientInternal.setPlatformCpc(true);
        cloud.cpcAppKey = "app-key";
        cloud.cpcAppSecret = "app-secret";
        HttpConfig.initConfig(context, HttpConfig.CloudEnv.SQC, new String[]{"", "", server.url() + "/cpc_pro"},
                "app-id", null, null, "app-key", "app-secret", false, "u1", "user-token");
        server.area(HotFixPaths.class).publish("cloudsdk", "1.4.3", 143, "1.4.3.7", 7, new byte[]{1}, "0A1B");
        Bundle fix = new Bundle();
        fix.putString("sdkModelName", "cloudsdk");
        fix.putLong("sdkVersionCode", 143);
        fix.putLong("sdkFixVersionCode", 6);

        JSONObject data = new JSONObject(await(l -> HttpApiDispatch.reqSdkLatestFixVersion(fix, l)).substring(3)).getJSONObject("data");
        assertEquals("1.4.3.7", data.getString("newSdkFixVersion"));
        assertEquals("0A1B", data.getString("packageMd5"));
        assertTrue(data.getString("packageUrl").startsWith(server.url() + "/patch/"));

        fix.putLong("sdkFixVersionCode", 7);
        assertFalse(new JSONObject(await(l -> HttpApiDispatch.reqSdkLatestFixVersion(fix, l)).substring(3)).has("data"));
        cloud.cpcAppSecret = "rotated";
        assertTrue(await(l -> HttpApiDispatch.reqSdkLatestFixVersion(fix, l)).startsWith("error:401"));
    }
}
