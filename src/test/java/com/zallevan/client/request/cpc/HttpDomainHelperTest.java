/*
 * Checks HttpDomainHelper's worker-domain failover and HttpConfig.initConfig against a local test
 * server whose StreamPaths area answers the cpc paths. Each test starts a fresh server and gives
 * it the same app key and secret that initConfig receives. It then turns the CPC platform on and
 * points HttpConfig's third domain at the server's /cpc_pro path. checkWorkerDomainAvailable
 * answers through a listener; HttpApiDispatchTest.await turns that answer into a string, either
 * "ok:success" or one that ends in error JSON after a six-character prefix. The helper is a shared
 * singleton, so state such as topDomainFailCount carries over between tests unless it is reset.
 */
package com.zallevan.client.request.cpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zallevan.client.api.dispatch.HttpApiDispatchTest;
import com.zallevan.client.cache.DomainCache;
import com.zallevan.client.player.CloudAppClientInternal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.StreamPaths;

@RunWith(RobolectricTestRunner.class)
public class HttpDomainHelperTest {
    private StandInServer server;
    private StreamPaths cloud;
    private final Context context = RuntimeEnvironment.getApplication();
    private final HttpDomainHelper helper = HttpDomainHelper.getInstance();

    @Before
    public void setUp() {
        com.cylara.utils.ContextHolder.init(RuntimeEnvironment.getApplication());
        server = StandInServer.start();
        cloud = server.area(StreamPaths.class);
        // These values match the key and secret passed to initConfig below, so the server accepts
        // the requests that use them.
        cloud.cpcAppKey = "app-key";
        cloud.cpcAppSecret = "app-secret";
        CloudAppClientInternal.setPlatformCpc(true);
        // Only the non-empty third entry replaces a domain. The trailing arguments set the user id
        // "u1" and its token.
        HttpConfig.initConfig(context, HttpConfig.CloudEnv.SQC, new String[]{"", "", server.url() + "/cpc_pro"},
                "app-id", null, null, "app-key", "app-secret", false, "u1", "user-token");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deadWorkerDomainFailsOverThroughABackupTopDomain() throws Exception {
        // The SDK config served to the client lists one backup top domain, the server's /cpc_top
        // path.
        cloud.sdkConfig.put("bakTopDomainNames", new JSONArray().put(server.url() + "/cpc_top"));
        // the configured worker answers: first call, so the SDK config (with the backup domains) is loaded
        assertEquals("ok:success", HttpApiDispatchTest.await(l -> helper.checkWorkerDomainAvailable(0, context, null, "u1", l)));
        // The backup list reaches DomainCache after the answer, so the test waits for it before
        // breaking the worker domain.
        HttpApiDispatchTest.waitFor(() -> !DomainCache.getInstance().getBakTopDomainNames().isEmpty());
        // A .invalid host cannot be reached, which forces the failover path.
        HttpConfig.updateHttpDomainNameWithCloudEnv("http://worker.invalid/cpc_pro", HttpConfig.CloudEnv.SQC);
        // With an empty user id the failover is refused with 5021001. substring(6) drops the
        // answer's prefix so the rest parses as JSON.
        JSONObject noUser = new JSONObject(HttpApiDispatchTest.await(l -> helper.checkWorkerDomainAvailable(1, context, null, "", l)).substring(6));
        assertEquals(5021001, noUser.getInt("code"));
        // With a user id, the backup top domain hands out a new worker, /cpc_worker. That worker
        // becomes both the live HTTP domain and the cached available worker domain.
        assertEquals("ok:success", HttpApiDispatchTest.await(l -> helper.checkWorkerDomainAvailable(1, context, null, "u1", l)));
        assertEquals(server.url() + "/cpc_worker", HttpConfig.getHttpDomain());
        assertEquals(server.url() + "/cpc_worker", DomainCache.getInstance().getAvailableWorkerDomain());

        // the new worker dies too: the cached one is tried before the backup domains
        HttpConfig.updateHttpDomainNameWithCloudEnv("http://worker2.invalid/cpc_pro", HttpConfig.CloudEnv.SQC);
        assertEquals("ok:success", HttpApiDispatchTest.await(l -> helper.checkWorkerDomainAvailable(2, context, null, "u1", l)));
        assertEquals(server.url() + "/cpc_worker", HttpConfig.getHttpDomain());
    }

    @Test
    public void noReachableBackupDomainReportsFatalThenConnectFailed() throws Exception {
        // The only known backup top domain is unreachable, so every failover round fails.
        DomainCache.getInstance().saveBakTopDomainNames(new JSONArray().put("http://top.invalid"));
        HttpConfig.updateHttpDomainNameWithCloudEnv("http://worker.invalid/cpc_pro", HttpConfig.CloudEnv.SQC);
        // The helper is a singleton, so failures counted by earlier tests are cleared first.
        helper.topDomainFailCount = 0;
        // The round count comes from the SDK config cache. With a limit of 3, rounds one to three
        // each answer 5021306, and the fourth call answers 5021307.
        int limit = com.zallevan.client.player.SdkConfigCache.configItem.cbTopDomainNameUnavailableLimitCount;
        for (int i = 0; i < limit; i++) {
            assertTrue(HttpApiDispatchTest.await(l -> helper.checkWorkerDomainAvailable(1, context, null, "u1", l)).contains("5021306"));
            // Copied into a fresh local on each loop pass so the lambda can capture it.
            int failures = i + 1;
            HttpApiDispatchTest.waitFor(() -> helper.topDomainFailCount == failures); // counted after the answer
        }
        // Once the failure count has reached the limit, the next call reports 5021307 instead of
        // 5021306.
        String last = HttpApiDispatchTest.await(l -> helper.checkWorkerDomainAvailable(1, context, null, "u1", l));
        assertTrue(last, last.contains("5021307"));
    }

    @Test
    public void initConfigTakesAWholeDomainArrayAndItsSettingsSignEveryCall() throws Exception {
        // The current first domain is kept so the test can show that an empty entry leaves it
        // alone.
        String local = HttpConfig.domainNames[0];
        // With YYX, the server sits in the second slot, and getHttpDomain follows that
        // environment's entry. The worker domain and user id come from the later arguments.
        HttpConfig.initConfig(context, HttpConfig.CloudEnv.YYX, new String[]{"", server.url() + "/cpc_pro", ""},
                "app-2", null, "worker", "key-2", "secret-2", true, "u2", "token-2");
        assertEquals("an empty entry keeps its domain", local, HttpConfig.domainNames[0]);
        assertEquals(server.url() + "/cpc_pro", HttpConfig.getHttpDomain());
        assertEquals("worker", HttpConfig.getWorkerDomain());
        assertEquals("u2", HttpConfig.getUserId());
        // A one-entry array does not match the length of the domain array, so initConfig leaves
        // domainNames as they were.
        HttpConfig.initConfig(context, HttpConfig.CloudEnv.YYX, new String[]{"http://short.invalid"},
                "app-2", null, "worker", "key-2", "secret-2", true, "u2", "token-2");
        assertEquals("an array of another length is ignored", server.url() + "/cpc_pro", HttpConfig.getHttpDomain());

        // The server area takes the new key, secret and device owner. The signed call below then
        // succeeds with the settings initConfig just applied and returns that device's id.
        cloud.cpcAppKey = "key-2";
        cloud.cpcAppSecret = "secret-2";
        cloud.devices.get(0).owner = "u2";
        JSONObject info = new JSONObject(com.zallevan.client.request.cpc.ChannelingApiV2Proxy.getProxy().getCpcApi()
                .requestPhoneInfo(new android.os.Bundle(), null));
        assertEquals(cloud.devices.get(0).id, info.getJSONObject("data").getString("deviceId"));
    }
}
