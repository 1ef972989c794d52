/*
 * Checks that the TraceLog singleton hands its buffered lines to its listener on flush, tagged
 * with the version passed to flush, and does so only for the first flush after a reset.
 */
package com.cylara.acsdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TraceLogTest {
    @Test
    public void flushesItsLinesOncePerReset() {
        TraceLog log = TraceLog.getInstance();
        log.setListener(null);
        // This reset and log happen with no listener set, and none of it reaches the listener set
        // below, which gets exactly two lines.
        log.reset();
        log.log("dropped without a listener");

        List<String> got = new ArrayList<>();
        int[] version = {0};
        log.setListener((v, lines) -> { version[0] = v; got.addAll(lines); });
        log.reset();
        log.logFormat("rtt=%d", 42);
        log.flush(3);
        assertEquals(3, version[0]);
        assertEquals(2, got.size());
        assertTrue(got.get(0).endsWith("] TraceLog start ..."));
        assertTrue(got.get(1).endsWith("] rtt=42"));

        // The second flush adds nothing and keeps version 3, since no reset came between the two
        // flushes.
        log.log("after");
        log.flush(4);
        assertEquals(3, version[0]);
        assertEquals(2, got.size());
        log.setListener(null);
    }
}
