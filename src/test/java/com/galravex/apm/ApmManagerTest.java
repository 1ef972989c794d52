/*
 * Robolectric tests of the APM module's reporting, run on the StatsRun harness. Each test seeds a
 * crash log where xCrash looks for one, puts any policy flags it needs, calls init() and checks
 * what reached the statistics log service. With APM switched on, an HTTP call made before the
 * module has its options is held in TrackLogSql, then sent as an http_request event carrying the
 * user and server ids, and the crash log is uploaded and deleted. Without those flags the log is
 * still deleted but nothing is reported. A third test drives BuglyUtil and reads Bugly's user data
 * back.
 */
package com.galravex.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galravex.lib.authentication.SDKServiceUtil;
import com.galravex.lib.db.track.TrackLogSql;
import com.galravex.lib.network.net.HttpRequestHelper;
import com.galravex.statistics.StatsRun;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.rjengineb.BuglyUtil;
import com.urlhttp.CallBack;
import com.urlhttp.Request;
import com.urlhttp.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import apm.sdk.core.common.ApmInitStatus;
import xcrash.XCrash;

@RunWith(RobolectricTestRunner.class)
public class ApmManagerTest extends StatsRun {

    /**
     * A crash log the last run left in xCrash's log dir (its default until xCrash starts; tests share
     * one xCrash); the APM module has no credentials yet.
     */
    private File lastRunsCrash() throws Exception {
        // Sets the statistics area's APM key and puts the module's init status back to UNKNOWN, so
        // every test starts from the same status even though they share one process.
        stats.setApmKey("YOUR_APM_AES_KEY");
        ApmManager.setInitStatus(ApmInitStatus.UNKNOWN);
        // getLogDir() is null until xCrash has started, so the first test to run falls back to the
        // files-dir tombstones path; later tests reuse whatever directory xCrash already holds.
        String dir = XCrash.getLogDir() != null ? XCrash.getLogDir() : activity.getFilesDir() + "/tombstones";
        // The file's name is the key looked up later in stats.crashLogs() once the log is
        // uploaded.
        File crash = new File(dir, "tombstone_00001_1.0__com.game.java.xcrash");
        // A fresh Robolectric files dir may lack this directory; mkdirs() returns false when it
        // already exists, which is harmless here.
        crash.getParentFile().mkdirs();
        Files.write(crash.toPath(), "java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8));
        return crash;
    }

    @Test
    public void apmReportsHttpCallsAndUploadsCrashLogs() throws Exception {
        // Switches on the tracker, network sampling and crash upload; with the sample rate at 100,
        // the single call below is expected to be reported, as the assertions require.
        policy.put("apm_tracker", 1);
        policy.put("apm_net_sample_rate", 100);
        policy.put("apm_crash", 1);
        File crash = lastRunsCrash();
        // the host's last-resort handler, which xCrash hands a crash on to
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // These ids come back as user_id and server_id on the reported event.
        SDKServiceUtil.getApmService().setApmOptions("u9", "s3");

        init();
        // a call before the APM credentials came is queued, then sent with them
        HttpRequestHelper.send(new Request.Builder().url(server.url() + "/api/v1/nothing"), null);
        // Polls every 10 ms, and the assertion fails once 10 s pass with the queue still empty.
        for (long end = System.currentTimeMillis() + 10_000; TrackLogSql.INSTANCE.query().isEmpty(); Thread.sleep(10)) {
            assertTrue("http_request queued", System.currentTimeMillis() < end);
        }
        Map<String, Object> call = event("apm", "http_request");
        Map<?, ?> content = (Map<?, ?>) call.get("event_content");
        assertEquals(server.url() + "/api/v1/nothing", content.get("url"));
        // Compared as 404.0 because the parsed record holds the status as a Double.
        assertEquals(404.0, content.get("status_code"));
        assertEquals("u9", call.get("user_id"));
        assertEquals("s3", call.get("server_id"));
        // Once sent with the options, the queued call is no longer in the table.
        assertTrue(TrackLogSql.INSTANCE.query().isEmpty());

        Map<?, ?> reported = (Map<?, ?>) event("apm", "crash").get("event_content");
        assertEquals("java", reported.get("crash_type"));
        // The log's text reaches the server unchanged, keyed by the file's name.
        assertEquals("java.lang.IllegalStateException: boom", stats.crashLogs().get(crash.getName()));
        // Deletion follows the upload, so it is awaited rather than asserted at once.
        await("the crash log deleted", () -> !crash.exists());
    }

    @Test
    public void withoutPermissionsCrashLogsAreDeletedAndCallsNotReported() throws Exception {
        File crash = lastRunsCrash();
        // No APM policy is put here, yet init still removes the seeded log.
        init();
        await("the crash log deleted", () -> !crash.exists());
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals.
        boolean[] answered = {false};
        HttpRequestHelper.send(new Request.Builder().url(server.url() + "/api/v1/nothing"), new CallBack() {
            @Override
            public void onFailure(int code, String errMsg, Throwable throwable) {
                answered[0] = true;
            }

            @Override
            public void onResponse(Response response) {
                answered[0] = true;
            }
        });
        // Either callback ends the wait, so the empty checks below run only after the call has
        // finished.
        await("the call", () -> answered[0]);
        assertTrue(TrackLogSql.INSTANCE.query().isEmpty());
        assertTrue(stats.logs("apm").isEmpty());
        assertTrue(stats.crashLogs().isEmpty());
    }

    @Test
    public void buglyUtilReportsThroughBugly() {
        CrashReport.setServerUrl(server.url() + "/rqd/async"); // nothing reaches it: Bugly's packer fails under Robolectric
        // Bugly is initialised before the user id and scene data are set on it.
        BuglyUtil.initBugly(activity.getApplication());
        BuglyUtil.setUserID("player7");
        // The scene data is a JSON key/value pair; its value is read back below under the key
        // "scene".
        BuglyUtil.addSceneData(activity, "{\"key\":\"scene\",\"value\":\"battle\"}");
        BuglyUtil.postException("{\"trace\":\"at Game.update\",\"msgStr\":\"NullReferenceException\"}");

        assertEquals("player7", CrashReport.getUserId());
        assertEquals("battle", CrashReport.getUserData(activity, "scene"));
        // Bugly hands the Unity error to BuglyUtil's crash callback for its extra data
        await("the crash callback", () -> ShadowLog.getLogsForTag("OK").stream().anyMatch(l -> l.msg.startsWith("onCrashHandleStart come in")));
    }
}
