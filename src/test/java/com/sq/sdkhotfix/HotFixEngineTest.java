/*
 * Tests the hot-fix pipeline for the "cloudsdk" config. A patch is a zip holding cloudsdk.json and
 * optionally jni/<abi>/lib*.so, skin.apk and patch.jar. It arrives either announced by the server
 * (downloaded, md5-checked, unzipped into filesDir/cloudsdk, recorded and reported) or written
 * locally and unzipped through PatchTaskManager. HotFixUtils.loadHotFix then reads the installed
 * config and reports each stage to an IHotFixListener. setUp resets the shared HotFixManager and
 * SkinManager state because those singletons outlive a single test in the same process.
 */
package com.sq.sdkhotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sq.api.core.ApiCore;
import com.sq.base.pub.HotFixUtils;
import com.sq.sdk.cloudgame.CloudSdkSuper;
import com.sq.sdkhotfix.bean.DownloadFixBean;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.bean.HotFixInfo;
import com.sq.sdkhotfix.bean.PatchTaskParam;
import com.sq.sdkhotfix.bean.PatchTaskResult;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.download.DownloadTask;
import com.sq.sdkhotfix.handler.FixInfoManager;
import com.sq.sdkhotfix.handler.HotFixManager;
import com.sq.sdkhotfix.handler.PatchTaskManager;
import com.sq.sdkhotfix.listener.IHotFixListener;
import com.sq.sdkhotfix.listener.OnGetPatchTaskListener;
import com.sq.sdkhotfix.listener.OnUnZipTaskListener;
import com.sq.sdkhotfix.skin.SkinManager;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.request.cpc.HttpConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.HotFixPaths;
import standin.StandInServer;
import standin.StreamPaths;

@RunWith(RobolectricTestRunner.class)
public class HotFixEngineTest {
    private static final String CFG = "cloudsdk";
    private final StandInServer server = StandInServer.start();
    private Application app;
    private String abi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives the app a native library dir when it has none, before the ABI name is taken from
        // the app; that ABI names the jni/<abi>/ folder in the patches below.
        if (app.getApplicationInfo().nativeLibraryDir == null) {
            app.getApplicationInfo().nativeLibraryDir = new File(app.getFilesDir().getParentFile(), "lib/x86_64").getPath();
        }
        abi = HotFixUtils.getAbiName(app);
        // Resets the singleton flag and the skin listeners so an earlier test's load does not
        // carry over.
        HotFixManager.getInstance().initialized = false;
        SkinManager.getInstance().listeners.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    // ---- helpers ----

    private static String config(int sdkVersionCode, String fixVersion, int fixCode, String... libs) throws Exception {
        // sdkVersionCode is the SDK code the fix targets: 100 matches and 99 is refused as a
        // mismatch. libs lists library names, so "z" pairs with jni/<abi>/libz.so.
        return new JSONObject().put("sdkModelName", CFG).put("sdkVersion", "1.0.0").put("sdkVersionCode", sdkVersionCode)
                .put("sdkFixVersion", fixVersion).put("sdkFixVersionCode", fixCode).put("sdkFixJniLibs", new JSONArray(List.of(libs)))
                .put("sdkSkinActivityList", new JSONArray(List.of("com.sq.sdk.cloudgame.ui.MultiTaskActivity")))
                .put("hotFixSign", "none").put("hotFixSignClassPath", "com.sq.patch.Sign").toString();
    }

    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Entries are written in the map's iteration order; patch uses a LinkedHashMap, so the
            // config comes first.
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private Map<String, byte[]> patch(String config) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(CFG + ".json", config.getBytes(StandardCharsets.UTF_8));
        return entries;
    }

    private static String md5(byte[] data, File dir) throws Exception {
        // The expected hash comes from HotFixUtils.md5 itself, so it matches whatever format the
        // download check compares against.
        File f = File.createTempFile("md5", ".bin", dir);
        Files.write(f.toPath(), data);
        return HotFixUtils.md5(f);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 15 s, idling the main looper between checks so that callbacks posted to it
        // run, and fails with "timed out" if the condition never holds.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private File patchDir() {
        return new File(app.getFilesDir(), CFG);
    }

    private int installedFixCode() {
        FixInfo info = new FixInfoManager().loadFixInfoFromPath(new File(patchDir(), CFG + ".json").getPath());
        // -1 means no readable config in the patch dir.
        return info == null ? -1 : info.getSdkFixVersionCode();
    }

    /** Records a patch task as the SDK's start would listen to it. */
    static class TaskRecorder implements OnGetPatchTaskListener {
        /**
         * Set from the patch task's thread and polled from the test thread; volatile makes the
         * write visible there.
         */
        volatile PatchTaskResult end;

        public void onTaskStart(PatchTaskResult r) { }
        public void onDownloadStart(PatchTaskResult r, DownloadTask t) { }
        public void onDownloadProgress(PatchTaskResult r, DownloadTask t, int p) { }
        public void onDownloadFinish(PatchTaskResult r, DownloadTask t, boolean ok) { }
        public void onDownloadError(PatchTaskResult r, DownloadTask t, Throwable ex) { }
        public void onUnZipStart(PatchTaskResult r, String zip, String dir) { }
        public void onUnzipFinish(PatchTaskResult r, String zip, String dir, Throwable ex) { }
        public void onTaskEnd(PatchTaskResult r) { end = r; }
    }

    /** Records the events of one hot-fix load. */
    static class FixRecorder implements IHotFixListener {
        /**
         * Events can arrive from other threads, as a later failure event does in the .so test, so
         * the list is copy-on-write.
         */
        final List<SdkHotFixEventCode> codes = new CopyOnWriteArrayList<>();

        public void onFixed(SdkHotFixEventCode code, String message) { codes.add(code); }
        public boolean onLoadReadySo() { return true; }
    }

    private PatchTaskResult startAnnouncedPatch(int currentFixCode) throws Exception {
        CompletableFuture<String> body = new CompletableFuture<>();
        // Asks the server for the latest fix the way the SDK does, then starts a patch task with
        // the announced URL and md5 and waits for it to end.
        ApiCore.getInstance().getHandler().request("GET", server.url() + "/openapi/sdk/latestFixVersion?sdkModelName=" + CFG
                + "&sdkVersionCode=100&sdkFixVersionCode=" + currentFixCode, null, null, r -> body.complete(r.getBodyByteString()));
        JSONObject data = new JSONObject(body.get(10, TimeUnit.SECONDS)).getJSONObject("data");
        DownloadFixBean bean = new DownloadFixBean();
        bean.setPackageUrl(data.getString("packageUrl"));
        bean.setPackageMd5(data.getString("packageMd5"));
        TaskRecorder recorder = new TaskRecorder();
        PatchTaskManager.getInstance().startPatch(app, CFG, new PatchTaskParam(bean.getPackageUrl(), bean.getPackageMd5(), 1, 0), recorder);
        await(() -> recorder.end != null);
        return recorder.end;
    }

    private void install(Map<String, byte[]> entries) throws Exception {
        // Skips the download: the zip is written to the cache dir and unzipped through
        // PatchTaskManager, and the test fails unless that reports success.
        File zip = new File(app.getCacheDir(), "local_patch.zip");
        Files.write(zip.toPath(), zip(entries));
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        PatchTaskManager.getInstance().unzipPatchPkg(app, CFG, zip.getPath(), new OnUnZipTaskListener() {
            public void onUnZipError(String message) { done.complete(false); }
            public void onUnZipStart(String zipFilePath, String unZipDirPath) { }
            public void onUnzipFinish(String zipFilePath, String unZipDirPath, boolean success, Throwable ex) { done.complete(success); }
        });
        assertTrue(done.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void patchAnnouncedByServerAtTheStartIsDownloadedCheckedUnzippedRecordedAndReported() throws Exception {
        byte[] zip = zip(patch(config(100, "1.0.1", 1)));
        // The md5 matches, so this patch can pass the check once CloudSdkSuper.onAppCreate fetches
        // it.
        server.area(HotFixPaths.class).publish(CFG, "1.0.0", 100, "1.0.1", 1, zip, md5(zip, app.getCacheDir()));
        StreamPaths cloud = server.area(StreamPaths.class);
        cloud.cpcAppKey = "app-key";
        cloud.cpcAppSecret = "app-secret";
        CloudAppClientInternal.setPlatformCpc(true);
        // The CPC config's third URL points at /cpc_pro on the server, where the install report is
        // expected; the platform flag is reset in finally so that later tests do not see it.
        HttpConfig.initConfig(app, HttpConfig.CloudEnv.SQC, new String[]{"", "", server.url() + "/cpc_pro"},
                "app-id", null, null, "app-key", "app-secret", false, "u1", "user-token");
        try {
            CloudSdkSuper.onAppCreate(app, false);
            await(() -> !cloud.installReports.isEmpty());
        } finally {
            CloudAppClientInternal.setPlatformCpc(false);
        }
        assertEquals(1, installedFixCode());
        // The _tmp unzip dir is gone once the patch is in place.
        assertFalse(new File(patchDir().getPath() + "_tmp").exists());
        assertEquals(1, server.area(HotFixPaths.class).downloads);
        assertTrue(cloud.installReports.get(0).getBoolean("success"));
        assertEquals(1, cloud.installReports.get(0).getInt("newSdkFixVersionCode"));
    }

    @Test
    public void wrongMd5IsRefusedAndBrokenPatchRestoresTheBackup() throws Exception {
        install(patch(config(100, "1.0.1", 1)));
        HotFixPaths paths = server.area(HotFixPaths.class);
        byte[] zip = zip(patch(config(100, "1.0.2", 2)));
        // The published md5 does not match the zip, so the task ends with an md5 error, no unzip
        // dir, and the downloaded file deleted.
        paths.publish(CFG, "1.0.0", 100, "1.0.2", 2, zip, "0123456789ABCDEF0123456789ABCDEF");

        PatchTaskResult refused = startAnnouncedPatch(1);
        assertTrue(refused.getFinalException().getMessage().contains("md5"));
        assertNull(refused.getUnZipDirPath());
        assertFalse(new File(refused.getDownloadTask().getTargetFilePath()).exists());
        // The count is 2 because install above did not download anything, so both requests belong
        // to this task.
        assertEquals(2, paths.downloads); // the retry fetched it again
        assertEquals(1, installedFixCode());

        byte[] broken = "not a zip".getBytes(StandardCharsets.UTF_8);
        // A body that is not a zip passes the md5 check but fails to unzip; the installed fix
        // stays at code 1.
        paths.publish(CFG, "1.0.0", 100, "1.0.3", 3, broken, md5(broken, app.getCacheDir()));
        PatchTaskResult failed = startAnnouncedPatch(1);
        assertNotNull(failed.getFinalException());
        assertEquals(1, installedFixCode());
    }

    @Test
    public void nextStartLoadsRecordedConfigJarSoAndSkin() throws Exception {
        Map<String, byte[]> entries = patch(config(100, "1.0.1", 1, "z"));
        // A real shared library from this machine, so loading the .so succeeds; skin.apk comes
        // from the build's packaged resources.
        entries.put("jni/" + abi + "/libz.so", Files.readAllBytes(hostLibrary().toPath()));
        entries.put("skin.apk", Files.readAllBytes(new File("target/resources.ap_").toPath()));
        install(entries);
        List<String> changed = new CopyOnWriteArrayList<>();
        SkinManager.getInstance().listeners.add(() -> changed.add("skin"));
        FixRecorder recorder = new FixRecorder();

        assertTrue(HotFixUtils.loadHotFix(app, new HotFixInfo(CFG, recorder)));

        // Without a patch.jar the jar step reports JAR_NOT_FOUND, yet the load continues through
        // so and skin to HOT_FIX_SUCCESS.
        assertEquals(List.of(SdkHotFixEventCode.HOT_FIX_CONFIG_SUCCESS, SdkHotFixEventCode.HOT_FIX_JAR_NOT_FOUND,
                SdkHotFixEventCode.HOT_FIX_LOAD_SO_SUCCESS, SdkHotFixEventCode.HOT_FIX_SKIN_SUCCESS,
                SdkHotFixEventCode.HOT_FIX_SUCCESS), recorder.codes);
        assertEquals(1, HotFixManager.getInstance().configManager.getFixInfo(CFG).getSdkFixVersionCode());
        assertEquals(app.getPackageName(), SkinManager.getInstance().packageName);
        assertNotNull(SkinManager.getInstance().resources);
        assertEquals(List.of("skin"), changed);
    }

    /** A shared library of this machine, so that System.load of the patch's .so really runs. */
    private static File hostLibrary() {
        // On an amd64 machine this gives x86_64-linux-gnu, so /lib/x86_64-linux-gnu and
        // /usr/lib/x86_64-linux-gnu are searched before the generic dirs.
        String arch = System.getProperty("os.arch").replace("amd64", "x86_64") + "-linux-gnu";
        for (String dir : new String[]{"/lib/" + arch, "/usr/lib/" + arch, "/lib64", "/usr/lib64", "/lib", "/usr/lib"}) {
            if (new File(dir, "libz.so.1").isFile()) {
                return new File(dir, "libz.so.1");
            }
        }
        throw new AssertionError("no libz.so.1 on this machine");
    }

    @Test
    public void failedSoLoadRollsBackAndHotFixErrorStoreKeepsTheError() throws Exception {
        Map<String, byte[]> entries = patch(config(100, "1.0.1", 1, "engine"));
        // Invalid bytes under the listed name make the .so load fail; the last synchronous event
        // is then HOT_FIX_FAIL.
        entries.put("jni/" + abi + "/libengine.so", "not a library".getBytes(StandardCharsets.UTF_8));
        install(entries);
        FixRecorder recorder = new FixRecorder();

        HotFixUtils.loadHotFix(app, new HotFixInfo(CFG, recorder));

        assertTrue(recorder.codes.contains(SdkHotFixEventCode.HOT_FIX_LOAD_SO_FAIL));
        assertEquals(SdkHotFixEventCode.HOT_FIX_FAIL, recorder.codes.get(recorder.codes.size() - 1));
        await(() -> recorder.codes.contains(SdkHotFixEventCode.HOT_FIX_LOAD_LIB_SO_FAIL)); // the host has no libengine either
        assertTrue(HotFixUtils.isHotFixError(CFG));
        // The error keeps the failed fix's version "1.0.1" and code 1, while the patch dir is
        // removed and the loaded config falls back to code 0.
        assertEquals("1.0.1", HotFixUtils.getHotFixErrorVersion(CFG));
        assertEquals(1, HotFixUtils.getHotFixErrorVersionCode(CFG));
        assertFalse(patchDir().exists());
        assertEquals(0, HotFixManager.getInstance().configManager.getFixInfo(CFG).getSdkFixVersionCode());
        // clearHotFixError returns true and removes the stored error.
        assertTrue(HotFixUtils.clearHotFixError(CFG));
        assertFalse(HotFixUtils.isHotFixError(CFG));
    }

    @Test
    public void fixForAnotherSdkVersionOrWithWrongSignIsNotLoaded() throws Exception {
        // SDK code 99 does not match 100, so the load reports a version mismatch and deletes the
        // patch dir.
        install(patch(config(99, "1.0.1", 1)));
        FixRecorder mismatch = new FixRecorder();
        HotFixUtils.loadHotFix(app, new HotFixInfo(CFG, mismatch));
        assertTrue(mismatch.codes.contains(SdkHotFixEventCode.HOT_FIX_CONFIG_VERSION_MISMATCH));
        assertFalse(patchDir().exists());

        Map<String, byte[]> entries = patch(config(100, "1.0.1", 1));
        // The config's sign is "none", and this jar is refused: JAR_FAIL, then HOT_FIX_FAIL, with
        // the error stored.
        entries.put("patch.jar", "classes".getBytes(StandardCharsets.UTF_8));
        install(entries);
        FixRecorder unsigned = new FixRecorder();
        HotFixUtils.loadHotFix(app, new HotFixInfo(CFG, unsigned));
        assertEquals(List.of(SdkHotFixEventCode.HOT_FIX_CONFIG_SUCCESS, SdkHotFixEventCode.HOT_FIX_JAR_FAIL,
                SdkHotFixEventCode.HOT_FIX_FAIL), unsigned.codes);
        assertTrue(HotFixUtils.isHotFixError(CFG));
    }

    @Test
    public void fixForAnotherSdkVersionLeavesTheBasicsConfigCurrent() throws Exception {
        install(patch(config(100, "1.0.1", 1)));
        HotFixUtils.loadHotFix(app, new HotFixInfo(CFG, new FixRecorder()));
        // After fix 1 has loaded, installing and loading a mismatched fix leaves the loaded config
        // at the basic code 0.
        install(patch(config(99, "1.0.2", 2)));

        HotFixUtils.loadHotFix(app, new HotFixInfo(CFG, new FixRecorder()));

        assertEquals(0, HotFixManager.getInstance().configManager.getFixInfo(CFG).getSdkFixVersionCode());
    }

    @Test
    public void installCutOffAfterTheBackupIsRestoredAtTheNextStart() throws Exception {
        install(patch(config(100, "1.0.1", 1)));
        // Mimics an install cut off after the backup: the live dir loses its config, and the next
        // load must bring back fix 1 from the backup and then delete the backup.
        PatchTaskManager.getInstance().backupPatchDir(CFG);
        HotFixUtils.deleteRecursively(new File(patchDir(), CFG + ".json"));
        FixRecorder recorder = new FixRecorder();

        HotFixUtils.loadHotFix(app, new HotFixInfo(CFG, recorder));

        assertEquals(SdkHotFixEventCode.HOT_FIX_CONFIG_SUCCESS, recorder.codes.get(0));
        assertEquals(1, installedFixCode());
        assertFalse(PatchTaskManager.getInstance().getBackupPatchDir(CFG).exists());
    }
}
