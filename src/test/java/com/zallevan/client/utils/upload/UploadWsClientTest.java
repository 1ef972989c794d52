/*
 * Tests UploadWsClient sending an APK to a cloud phone over a WebSocket: storage query, upload,
 * install, trace report and the message telling the cloud app the result. setUp points the access
 * domain at the local test server and puts the phone's upload certificate in both JniNative key
 * stores. It also registers an UploadManager listener whose latches let tests wait for a failure
 * or for installing to end. connect opens a client and registers it in
 * UploadManager.uploadClients. task writes a file into the cache dir and registers its UploadModel
 * under the phone. tearDown empties the static state in UploadManager, JniNative, UploadWsClient
 * and SdkConfigCache, because that state outlives each test.
 */
package com.zallevan.client.utils.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zallevan.client.api.dispatch.HttpApiDispatchTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cylara.acsdk.adapter.JniNative;
import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.player.SdkConfigCache;
import com.zallevan.client.request.IRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;
import standin.StreamPaths;

@RunWith(RobolectricTestRunner.class)
public class UploadWsClientTest {
    private static final String PHONE = "phone-1";
    private StandInServer server;
    private StreamPaths phone;
    private Context app;
    /**
     * Copy-on-write lists, because listener and client callbacks arrive on other threads while the
     * test thread reads the lists.
     */
    private final List<String> failures = new CopyOnWriteArrayList<>(), errors = new CopyOnWriteArrayList<>();
    /**
     * One-shot latches that JUnit creates fresh with each test instance. installEnded opens on the
     * first onInstalling(false), and failed on the first onFailed.
     */
    private final CountDownLatch installEnded = new CountDownLatch(1), failed = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        com.cylara.utils.ContextHolder.init(app);
        server = StandInServer.start();
        phone = server.area(StreamPaths.class);
        // Saves the server URL as the available access domain for the current request env, so
        // domain lookups reach the local server.
        com.zallevan.client.utils.AccessDomainStore.saveAvailableDomain(IRequest.getEnv(), server.url() + "/");
        phone.uploadAddress();
        // what the engine's native key stores hold for this phone
        JniNative.keyStore = JniNative.keyStoreAlt = phone.uploadCertificate();
        // onChanged is ignored; the tests only watch failures and the end of installing.
        UploadManager.listener = new UploadManager.Listener() {
            public void onChanged(UploadModel model) { }

            public void onFailed(String pkgName, String error) {
                failures.add(pkgName + ": " + error);
                failed.countDown();
            }

            public void onInstalling(boolean installing) {
                // The start of installing (true) is ignored; only its end opens the latch.
                if (!installing) {
                    installEnded.countDown();
                }
            }
        };
    }

    @After
    public void tearDown() {
        UploadManager.listener = null;
        UploadManager.uploadClients.clear();
        UploadManager.transferClients.clear();
        UploadManager.getTasks(PHONE).clear();
        JniNative.keyStore = JniNative.keyStoreAlt = null;
        UploadWsClient.clearCertMap();
        SdkConfigCache.configItem = new SdkConfigCache.ConfigItem();
        server.stop();
    }

    private UploadWsClient connect() throws Exception {
        // ready counts down in onReady, so connect returns only once the client reports itself
        // ready.
        CountDownLatch ready = new CountDownLatch(1);
        UploadWsClient client = new UploadWsClient(phone.uploadAddress(), PHONE, null, new UploadWsClient.Callback() {
            public void onReady() { ready.countDown(); }

            public void onError(String errMsg) { errors.add(errMsg); }
        });
        // Registered under the phone id before the socket opens; tearDown clears the map again.
        UploadManager.uploadClients.put(PHONE, client);
        // openWebSocket must return true, and onReady must then fire within ten seconds, or the
        // test fails with "not connected".
        assertTrue(client.openWebSocket(phone.uploadAddress()));
        assertTrue("not connected", ready.await(10, TimeUnit.SECONDS));
        return client;
    }

    private UploadModel task(String pkg, byte[] content, boolean zip) throws Exception {
        // The file is named after the package in the app cache dir. With zip true it holds one
        // classes.dex entry with the given bytes; otherwise the bytes are written raw.
        File file = new File(app.getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (zip) {
                ZipOutputStream z = new ZipOutputStream(out);
                z.putNextEntry(new ZipEntry("classes.dex"));
                z.write(content);
                // finish writes the zip's central directory without closing out, which the
                // try-with-resources closes afterwards.
                z.finish();
            } else {
                out.write(content);
            }
        }
        // Stored in the phone's task map under the model's id; tearDown clears that map.
        UploadModel model = new UploadModel(PHONE, "task-" + pkg, pkg, file.getPath(), FileMimeType.APK);
        UploadManager.getTasks(PHONE).put(model.id, model);
        return model;
    }

    @Test
    public void apkSentAfterTheStorageCheckIsInstalledAndTheCloudAppIsTold() throws Exception {
        UploadWsClient client = connect();
        // 300,000 zero bytes inside a real zip. The broken-APK test writes raw text instead, which
        // the install rejects.
        UploadModel model = task("com.example.game", new byte[300_000], true);

        // queryCloudStorage starts the chain of storage check, upload and install, and the test
        // waits for installing to end.
        assertTrue(client.queryCloudStorage("com.example.game"));
        assertTrue(installEnded.await(20, TimeUnit.SECONDS));

        assertEquals(UploadState.DONE, model.state);
        assertEquals(100f, model.progress, 0f);
        assertEquals(List.of("com.example.game"), phone.installed);
        // The server removes the uploaded copy and records one trace after the install answer, so
        // the test waits for both. Trace code 0 marks success.
        waitFor(() -> phone.uploads.isEmpty() && phone.traces.size() == 1);
        assertEquals(0, phone.traces.get(0).getInt("code"));
        // The last extend message is addressed to the phone by boxid and carries the result as a
        // JSON string in data.message.
        JSONObject told = phone.extendMessages.get(phone.extendMessages.size() - 1);
        assertEquals(PHONE, told.getString("boxid"));
        JSONObject result = new JSONObject(told.getJSONObject("data").getString("message"));
        assertEquals("com.example.game", result.getString("pkgName"));
        assertEquals("DONE", result.getString("state"));
        // A finished upload leaves no record for the phone.
        assertTrue(UploadManager.getRecords(PHONE).isEmpty());
        assertTrue(failures.isEmpty());
    }

    @Test
    public void tooLittleSpaceForTheInstalledApkSendsNothing() throws Exception {
        UploadWsClient client = connect();
        // 1 << 20 makes 1,048,576 bytes (1 MB) free, and 512 << 10 sets a 512 KB minimum. The raw
        // file below is 400 << 10, which is 400 KB.
        phone.uploadCapacity = 1 << 20;
        SdkConfigCache.configItem.uploadMinimumAvailableStorage = 512 << 10;
        UploadModel model = task("com.example.big", new byte[400 << 10], false);

        assertTrue(client.queryCloudStorage("com.example.big"));
        assertTrue(failed.await(10, TimeUnit.SECONDS));

        // an APK takes three times its size once installed: more than the 1 MB free
        assertEquals(UploadState.FAILED, model.state);
        // The failure carries code 10001 and prints the 1,048,576 free bytes as "1.00MB".
        assertEquals("com.example.big: [10001] Not enough space to install (1.00MB free)", failures.get(0));
        // Nothing was uploaded, yet one trace with code 10001 is still reported.
        assertTrue(phone.uploads.isEmpty());
        waitFor(() -> phone.traces.size() == 1);
        assertEquals(10001, phone.traces.get(0).getInt("code"));
        // An empty package name is refused at once with false.
        assertFalse(client.queryCloudStorage(""));
    }

    @Test
    public void brokenApkFailsToInstallAndItsCachedCopyIsDeleted() throws Exception {
        UploadWsClient client = connect();
        // Raw text instead of a zip makes the install answer INSTALL_PARSE_FAILED_NOT_APK, which
        // model.error keeps after an "Install failed: " prefix.
        UploadModel model = task("com.example.broken", "not a zip".getBytes(), false);

        client.queryCloudStorage("com.example.broken");
        assertTrue(installEnded.await(20, TimeUnit.SECONDS));

        assertEquals(UploadState.FAILED, model.state);
        assertEquals("Install failed: INSTALL_PARSE_FAILED_NOT_APK", model.error);
        assertTrue(phone.installed.isEmpty());
        // The phone's uploaded copy is deleted even though the install failed, and one trace is
        // reported.
        waitFor(() -> phone.uploads.isEmpty() && phone.traces.size() == 1);
    }

    @Test
    public void installAnswerForNoKnownTaskStillEndsTheInstallWait() throws Exception {
        UploadWsClient client = connect();
        // A file the phone holds for a package that has no task in UploadManager.
        phone.uploads.put("9_com.example.other.apk", new byte[]{1});

        // An installApk success message fed straight to onMessage, without the socket. With no
        // matching task, the install wait must still end and the named file must be removed.
        client.onMessage(new JSONObject().put("action", "installApk").put("result", "success")
                .put("pkgName", "com.example.other").put("filename", "9_com.example.other.apk"));

        assertTrue(installEnded.await(5, TimeUnit.SECONDS));
        waitFor(phone.uploads::isEmpty);
    }

    @Test
    public void untrustedPhoneCertificateSwitchesToTheOtherKeyStoreOnTheRetry() throws Exception {
        // A key store loaded from the JVM's default cacerts file replaces keyStore. keyStoreAlt
        // still holds the phone's certificate from setUp.
        java.security.KeyStore other = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            other.load(in, null);
        }
        JniNative.keyStore = other;
        UploadWsClient client = new UploadWsClient(phone.uploadAddress(), PHONE, null, new UploadWsClient.Callback() {
            public void onReady() { errors.add("ready"); }

            public void onError(String errMsg) { errors.add(errMsg); }
        });
        client.openWebSocket(phone.uploadAddress());
        // The failed handshake sets reopenPending. useOldCert then turns true for PHONE, so the
        // retry uses the other key store.
        waitFor(() -> client.reopenPending);
        assertTrue(UploadWsClient.useOldCert(PHONE));
        // the reopen is posted just after the flag is set, from the socket's thread
        waitFor(() -> {
            // Each poll advances the main looper clock by retryDelayMs so the delayed reopen can
            // run. Polling repeats because the post may come after the first idle.
            shadowOf(Looper.getMainLooper()).idleFor(client.retryDelayMs, TimeUnit.MILLISECONDS);
            return !errors.isEmpty();
        });
        // Only onReady was recorded and no error, so the retry connected.
        assertEquals(List.of("ready"), errors);
    }
}
