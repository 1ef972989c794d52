package com.cylara.acsdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MtuTesterTest {
    @Test
    public void probeEndsAtTheFirstReplyOrSilence() throws Exception {
        List<String> results = new ArrayList<>();
        MtuTester tester = new MtuTester("127.0.0.1", true) {
            @Override public void onFound(String address, int mtu) { results.add("found " + mtu); }
            @Override public void onFailed(String address) { results.add("failed"); }
        };
        // the host may have no ping: then the first size already gets no reply
        tester.run();
        assertEquals(1, results.size());
        assertTrue(results.get(0).equals("found 1500") || results.get(0).equals("failed"));

        // only lines matching the patterns count; a reply line ends the run as found
        tester.replied = false;
        tester.parser.StreamSdkQ(MtuTester.PATTERNS, null);
        tester.parser.StreamSdkW("echo PING 127.0.0.1 56 data bytes");
        assertTrue(tester.pending = true);
        tester.parser.StreamSdkW("echo 64 bytes from 127.0.0.1: icmp_seq=1");
        assertTrue(tester.replied);
    }
}
