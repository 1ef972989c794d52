/*
 * Tests the HTTP handler that ApiCore exposes. request turns its callback into a future and waits
 * up to 10 s for it. The tests cover a successful POST to the fix-version endpoint, a 400 answer
 * and a failed connection, all of which arrive through that same callback.
 */
package com.sq.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sq.api.core.ApiCore;
import com.sq.api.core.HttpResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.HotFixPaths;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApiModuleTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, which stop shuts
     * down.
     */
    private final StandInServer server = StandInServer.start();

    @After
    public void stop() {
        server.stop();
    }

    private HttpResponse request(String method, String url, byte[] body) throws Exception {
        CompletableFuture<HttpResponse> answer = new CompletableFuture<>();
        ApiCore.getInstance().getHandler().request(method, url, null, body, answer::complete);
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void requestReachesServerAndCallbackGetsItsAnswer() throws Exception {
        ApiSdk.init(RuntimeEnvironment.getApplication(), true);
        // Publishes fix 1.0.1 with code 2 for SDK code 100; asking with fix code 1 gets code 2 and
        // the package URL /patch/1.zip back.
        server.area(HotFixPaths.class).publish("cloudsdk", "1.0.0", 100, "1.0.1", 2, new byte[]{1}, "AB");
        HttpResponse response = request("POST", server.url() + "/openapi/sdk/latestFixVersion",
                "{\"sdkModelName\":\"cloudsdk\",\"sdkVersionCode\":100,\"sdkFixVersionCode\":1}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, response.getStatusCode());
        assertNull(response.getError());
        JSONObject data = new JSONObject(response.getBodyByteString()).getJSONObject("data");
        assertEquals(2, data.getLong("newSdkFixVersionCode"));
        assertEquals(server.url() + "/patch/1.zip", data.getString("packageUrl"));
    }

    @Test
    public void errorStatusAndTransportFailureReachTheCallback() throws Exception {
        // A GET without a body gets status 400, and the code is repeated in the JSON body.
        HttpResponse refused = request("GET", server.url() + "/openapi/sdk/latestFixVersion", null);
        assertEquals(400, refused.getStatusCode());
        assertEquals(400, new JSONObject(refused.getBodyByteString()).getInt("code"));
        String url = server.url();
        server.stop();
        HttpResponse failed = request("GET", url + "/patch/1.zip", null);
        // Once the server is stopped, no status arrives: the response reports -1 and carries the
        // error rather than throwing.
        assertEquals(-1, failed.getStatusCode());
        assertNotNull(failed.getError());
    }
}
