/*
 * Checks how RequestManager turns an HTTP status and body into an AcsPlayerException client code,
 * and which of those codes needNeedRetry accepts. It also checks how HttpApiDispatch builds
 * callback error JSON, with a fallback code and message. The check helper feeds one response to
 * checkHttpResult and returns the thrown exception, or null when the response passes.
 */
package com.zallevan.client.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cylara.https.SqcHttpClient;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.exception.ForceCloseException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseRulesTest {

    @Before
    public void setUp() {
        // Runs before each test so that ContextHolder holds the Robolectric application while the
        // code under test runs.
        com.cylara.utils.ContextHolder.init(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /**
     * Sets only status and body on a fresh Response. Whatever checkHttpResult throws is cast to
     * AcsPlayerException, so another exception type ends the test with a ClassCastException. A
     * null result means the response was accepted.
     */
    private static AcsPlayerException check(int status, String body) {
        SqcHttpClient.Response response = new SqcHttpClient.Response();
        response.status = status;
        response.body = body;
        try {
            RequestManager.getInstance().checkHttpResult(response);
        } catch (Exception e) {
            return (AcsPlayerException) e;
        }
        return null;
    }

    @Test
    public void httpAndBusinessErrorsMapToClientCodes() {
        assertEquals(5021100, check(-1, null).getCode());
        assertEquals(5021002, check(401, "").getCode());
        AcsPlayerException busy = check(503, "");
        assertEquals(5021101, busy.getCode());
        assertTrue("503 is retried", RequestManager.getInstance().needRetry(busy.getOriginCode(), busy.getCode()));
        // A 200 status with a business code in its JSON still fails. The client code becomes
        // 5021102, while getOriginCode keeps the server's "10008", and that pair is judged
        // retryable.
        AcsPlayerException business = check(200, "{\"code\":\"10008\",\"message\":\"busy\"}");
        assertEquals(5021102, business.getCode());
        assertEquals("10008", business.getOriginCode());
        assertTrue(RequestManager.getInstance().needRetry(business.getOriginCode(), business.getCode()));
        // A "-401" business code gets its own client code, 502401, not the generic 5021102.
        assertEquals(502401, check(200, "{\"code\":\"-401\",\"message\":\"expired\"}").getCode());
        // A success code with null data is rejected as 5021102. The next line's data false passes
        // and check returns null, so null and false are told apart.
        assertEquals(5021102, check(200, "{\"code\":\"1\",\"data\":null}").getCode());
        assertEquals(null, check(200, "{\"code\":\"1\",\"data\":false}"));
    }

    @Test
    public void errorMessagesKeepTheExceptionsCodeAndOrigin() throws Exception {
        ForceCloseException blocked = new ForceCloseException(5021404, "no phone", "5021404", "{\"code\":\"5021404\"}");
        // The exception's own code and message win over the fallback 5021309 and "fallback".
        JSONObject fromBlocked = new JSONObject(HttpApiDispatch.createCallbackErrMessage(blocked, 5021309, "fallback"));
        assertEquals(5021404, fromBlocked.getInt("code"));
        assertEquals("no phone", fromBlocked.getString("message"));
        // An exception with code 0 and an empty message gets the fallback code and message
        // instead.
        JSONObject fromEmpty = new JSONObject(HttpApiDispatch.createCallbackErrMessage(new ForceCloseException(0, ""), 5021309, "fallback"));
        assertEquals(5021309, fromEmpty.getInt("code"));
        assertEquals("fallback", fromEmpty.getString("message"));
        try {
            // getQueue with an empty Bundle must throw an AcsPlayerException carrying 5021001.
            // fail() throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            RequestManager.getInstance().getQueue(org.robolectric.RuntimeEnvironment.getApplication(), new android.os.Bundle());
            fail();
        } catch (Exception e) {
            assertEquals(5021001, ((AcsPlayerException) e).getCode());
        }
    }
}
