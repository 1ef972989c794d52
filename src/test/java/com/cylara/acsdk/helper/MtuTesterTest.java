/*
 * Runs MtuTester to completion through run and records whether it reports a found MTU or a
 * failure, once for a loopback address that answers and once for one that does not.
 */
package com.cylara.acsdk.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Runs against src/test/bin/ping: 127.0.0.1 carries up to 1480 bytes, other addresses never answer. */
@RunWith(RobolectricTestRunner.class)
public class MtuTesterTest {
    private static List<String> probe(String address) {
        List<String> results = new ArrayList<>();
        // The callbacks add to the list, which probe returns only after run has come back, so the
        // list holds the reported outcome.
        new MtuTester(address, true) {
            @Override public void onFound(String address, int mtu) { results.add("found " + mtu); }
            @Override public void onFailed(String address) { results.add("failed"); }
        }.run();
        return results;
    }

    @Test
    public void probeWalksDownPastTooBigSizesAndEndsAtTheFirstReplyOrSilence() {
        assertEquals(List.of("found 1480"), probe("127.0.0.1"));
        assertEquals(List.of("failed"), probe("127.0.0.2"));
    }
}
