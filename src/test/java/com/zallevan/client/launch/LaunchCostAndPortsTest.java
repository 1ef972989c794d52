/*
 * Checks two launch helpers without a server. LaunchCost times launch steps in a bundle, measured
 * from the click, and writes them out as JSON. PortsHelper picks the address and ports from the
 * bundle's portmaps by mobile operator.
 */
package com.zallevan.client.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchCostAndPortsTest {

    @Before
    public void setUp() {
        com.cylara.utils.ContextHolder.init(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void launchCostTimesEachStepFromTheClick() throws Exception {
        Bundle bundle = new Bundle();
        // The click is dated 1000 ms back, so the click cost falls between 1000 and 2000 ms.
        bundle.putLong("traceCostTime", System.currentTimeMillis() - 1000);
        bundle.putLong(LaunchCost.KEY_LAUNCH_DELAYED, 40);
        LaunchCost.traceClickStart(bundle);
        LaunchCost.traceCostInPartKey(bundle, LaunchCost.KEY_HTTP_AUTOSTREAM_BEGIN);
        // The first step trace moves the delay out of the bundle, and it still shows as 40 in the
        // final JSON.
        assertFalse("launchDelayed is taken once", bundle.containsKey(LaunchCost.KEY_LAUNCH_DELAYED));
        // The 30 ms sleep makes the end minus begin at least 30.
        Thread.sleep(30);
        LaunchCost.traceCostInPartKey(bundle, LaunchCost.KEY_HTTP_AUTOSTREAM_END);

        // A successful end writes the JSON to launchCost, resets traceCostTime to 0 and drops the
        // static trace, so a second end returns an empty string.
        JSONObject trace = new JSONObject(LaunchCost.endTraceCostTime(bundle, true, 1, ""));
        assertTrue(trace.getLong(LaunchCost.KEY_CLICK) >= 1000 && trace.getLong(LaunchCost.KEY_CLICK) < 2000);
        assertTrue(trace.getLong(LaunchCost.KEY_HTTP_AUTOSTREAM_END) - trace.getLong(LaunchCost.KEY_HTTP_AUTOSTREAM_BEGIN) >= 30);
        assertEquals(40, trace.getLong(LaunchCost.KEY_LAUNCH_DELAYED));
        assertTrue(trace.getBoolean("isSuccess"));
        assertEquals(trace.toString(), bundle.getString("launchCost"));
        assertEquals(0, bundle.getLong("traceCostTime"));
        assertNull(LaunchCost.launchTrace);
        assertEquals("no trace is open any more", "", LaunchCost.endTraceCostTime(bundle, false, 1, "again"));
    }

    private static Bundle portmaps() throws Exception {
        JSONArray maps = new JSONArray();
        String[] isps = {"CMCC", "CUCC"};
        for (int i = 0; i < isps.length; i++) {
            maps.put(new JSONObject().put("isp", isps[i]).put("publicIp", "203.0.113." + i).put("ports",
                    new JSONArray().put(new JSONObject().put("publicPort", 1000 * (i + 1) + 1))
                            .put(new JSONObject().put("publicPort", 1000 * (i + 1) + 2))));
        }
        Bundle bundle = new Bundle();
        bundle.putString("portmaps", maps.toString());
        bundle.putString("address", "10.0.0.1");
        return bundle;
    }

    @Test
    public void portsFollowTheSimOperatorAndFallBackToTheFirstMap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        Bundle unicom = portmaps();
        assertTrue(PortsHelper.checkIsMultiplePortsConfig(unicom));
        PortsHelper.applyCachedPortmaps(unicom);
        assertEquals("203.0.113.1", unicom.getString("address"));
        JSONArray ports = new JSONArray(unicom.getString("ports"));
        assertEquals(ports.getJSONObject(0).getInt("publicPort"), unicom.getInt("aport"));
        assertEquals(ports.getJSONObject(1).getInt("publicPort"), PortsHelper.getSecondPublicPort(unicom));
        assertTrue(unicom.getInt("aport") / 1000 == 2 && PortsHelper.getSecondPublicPort(unicom) / 1000 == 2);

        Bundle other = portmaps();
        // A named operator with no map falls back to the first map, CMCC, whose first port 1001
        // becomes aport.
        other.putString("networkOperatorSpecified", "CTCC");
        PortsHelper.applyCachedPortmaps(other);
        assertEquals("no CTCC map: the first one", "203.0.113.0", other.getString("address"));
        assertEquals(1, other.getInt("aport") / 1000);

        // Without portmaps the address stays as it was, and the second port reads 0.
        Bundle none = new Bundle();
        none.putString("address", "10.0.0.1");
        PortsHelper.applyCachedPortmaps(none);
        assertFalse(PortsHelper.checkIsMultiplePortsConfig(none));
        assertEquals("10.0.0.1", none.getString("address"));
        assertEquals(0, PortsHelper.getSecondPublicPort(none));
    }
}
