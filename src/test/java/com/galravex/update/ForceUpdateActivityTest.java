/*
 * Drives the update screen end to end under Robolectric, against an HTTP server that each test
 * starts and where the app "game1" is registered. openUpdate publishes release 2.0.0 with a chosen
 * status and runs preInit and init from a plain host Activity. It pumps the main looper until init
 * succeeds, then reopens the Intent that init started as a ForceUpdateActivity. The tests find
 * views by resource name through ProxyUtils.getControl, play the download service's part through
 * ShadowDownloadManager, and check the install Intent and its read grant. Each opened screen goes
 * into screens so tearDown can close it.
 */
package com.galravex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galravex.lib.network.net.domain.DomainConfig;
import com.galravex.lib.network.net.domain.DomainConfigFactory;
import com.galravex.lib.network.net.domain.DomainType;
import com.galravex.lib.util.ProxyUtils;
import com.galravex.statistics.SDKConfigure;
import com.galravex.statistics.listener.IInitCallback;
import com.galravex.update.upgrade.DownloadUtil;
import com.galravex.update.view.ForceUpdateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.CorePaths;
import standin.StandInServer;
import standin.UpdatePaths;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateActivityTest {
    /**
     * MIME type that the install Intent is checked for and that the test installer's intent filter
     * declares.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private StandInServer server;
    private Application app;
    /**
     * Served as the release file; setUp fills it with (byte) i, so the pattern wraps every 256
     * bytes (index 255 holds -1, index 256 holds 0), and a shifted or truncated download fails the
     * byte-for-byte compare.
     */
    private final byte[] apk = new byte[20_000];
    /** The screens a test opened, closed after it (the SDK counts the started ones). */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        server = StandInServer.start();
        // All three URLs of the DEFAULT DomainConfig are set to this test's server.
        DomainConfigFactory.setDomainConfig(DomainType.DEFAULT, new DomainConfig(server.url(), server.url(), server.url()));
        // The game id and key registered here are the ones openUpdate later passes to
        // SDKConfigure.init.
        server.area(CorePaths.class).registerApp("game1", "key1", Collections.emptyMap());
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        // FileProvider keeps each authority's roots for the process; each test has its own files dir
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void tearDown() {
        server.stop();
        // Closing a controller takes its activity through the rest of its lifecycle; the list
        // needs no clearing, since JUnit builds a new test instance, and so a new list, for each
        // test.
        screens.forEach(ActivityController::close);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and makes the window visible, so views are laid out
        // and clickable when the instance is returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The operator publishes a release; the game's init gets it in its policy and opens the screen. */
    private ForceUpdateActivity openUpdate(int status) throws Exception {
        // The notes, newline included, must appear verbatim on the screen; the status is the only
        // thing the tests vary (0 hides cancel, 1 shows it).
        server.area(UpdatePaths.class).publish("game1", "2.0.0", "1. 新地图\n2. 修复闪退", status, apk);
        SDKConfigure.preInit(app);
        // A plain Activity plays the game's screen; init starts the update screen from it, which
        // is why its started-activity queue is read below.
        Activity game = open(Activity.class, null);
        AtomicBoolean done = new AtomicBoolean();
        SDKConfigure.init(game, "game1", "key1", "ch1", true, new IInitCallback() {
            public void initSuccess() { done.set(true); }
            // Any init failure becomes an AssertionError carrying the message it was given.
            public void initError(int code, String message) { throw new AssertionError(message); }
        });
        // Polls for at most 10 s: each pass sleeps 10 ms so background threads can progress, then
        // idles the main looper so that work posted to it runs on the test thread.
        for (long end = System.currentTimeMillis() + 10_000; !done.get() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The Intent that init started is reopened unchanged, so the extras it carries are what
        // the screen shows.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(ForceUpdateActivity.class.getName(), started.getComponent().getClassName());
        return open(ForceUpdateActivity.class, started);
    }

    private static <T extends View> T view(Activity a, String name) {
        // The layout name is resolved to an id first; the cast to T is unchecked and only surfaces
        // where the result is used.
        return a.findViewById(ProxyUtils.getControl(a, name));
    }

    private static String text(Activity a, String name) {
        return ((TextView) view(a, name)).getText().toString();
    }

    @Test
    public void initOpensTheUpdateWithVersionAndNotesAndAForcedOneCannotBeDismissed() throws Exception {
        ForceUpdateActivity screen = openUpdate(0);

        assertEquals("发现新版本 V2.0.0", text(screen, "upgrade_tv_version"));
        assertEquals("1. 新地图\n2. 修复闪退", text(screen, "upgrade_tv_content"));
        // Status 0 is the forced case: there is no cancel view, and the progress group stays
        // hidden until a download starts.
        assertEquals(View.GONE, view(screen, "upgrade_tv_cancel").getVisibility());
        assertEquals(View.GONE, view(screen, "gp_progress").getVisibility());
        // A forced update ignores Back, so the activity does not start finishing.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void optionalUpdateCanBeCancelledAndAMissingOfferShowsNoCancel() throws Exception {
        ForceUpdateActivity screen = openUpdate(1);
        assertEquals(View.VISIBLE, view(screen, "upgrade_tv_cancel").getVisibility());
        view(screen, "upgrade_tv_cancel").performClick();
        assertTrue(screen.isFinishing());

        // started without its extra: the screen opens without crashing and offers no way out
        ForceUpdateActivity bare = open(ForceUpdateActivity.class, new Intent(app, ForceUpdateActivity.class));
        // Without its extra the screen shows no cancel view and an empty version label.
        assertEquals(View.GONE, view(bare, "upgrade_tv_cancel").getVisibility());
        assertEquals("", text(bare, "upgrade_tv_version"));
    }

    @Test
    public void updateNowDownloadsTheFileWithProgressAndInstallsIt() throws Exception {
        // the device's package installer, which must be granted read access to the APK
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        // Matches ACTION_VIEW in the DEFAULT category on content: URIs of the APK type, so the
        // install Intent resolves to the installer registered below, before openUpdate runs.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType(APK_TYPE);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
        ForceUpdateActivity screen = openUpdate(0);

        view(screen, "upgrade_tv_now").performClick();
        // The click starts the download: the button turns INVISIBLE, keeping its space in the
        // layout, and the progress group appears at 0%.
        assertEquals(View.INVISIBLE, view(screen, "upgrade_tv_now").getVisibility());
        assertEquals(View.VISIBLE, view(screen, "gp_progress").getVisibility());
        assertEquals("正在下载 0%", text(screen, "tv_progress"));

        // the system's download service fetches the URL into the requested file
        long id = DownloadUtil.Companion.getDownloadId();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The ShadowRequest exposes the URI and destination the screen asked for, and lets the
        // test set size, bytes and status the way the service would.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(id));
        byte[] fetched = fetch(request.getUri().toString());
        assertArrayEquals(apk, fetched);
        // The bytes go to the requested destination, parent dirs first, because the install URI
        // checked below is built for this path.
        File target = new File(request.getDestination().getPath());
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(fetched);
        }
        // 5,000 of 20,000 bytes gives the 25% asserted below; the screen picks up the new progress
        // from tasks that fall due on the main looper within 600 ms of fake time.
        request.setTotalSize(fetched.length);
        request.setBytesSoFar(fetched.length / 4);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("正在下载 25%", text(screen, "tv_progress"));

        request.setBytesSoFar(fetched.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast names this request's id; with the status SUCCESSFUL and all
        // bytes in, the screen moves on to installing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("立即安装", text(screen, "upgrade_tv_now"));
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        // The data must be a FileProvider URI for the downloaded file; setUp clears sCache so this
        // authority's roots follow this test's files dir.
        assertEquals(FileProvider.getUriForFile(app, "com.galravex.cloudphone.fileprovider", target), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // the installer that handles the APK gets the read grant
        StringBuilder granted = new StringBuilder();
        // installApk runs again with a wrapper that records each grantUriPermission as "package
        // uri"; a second grant would be appended, so the equality below proves exactly one grant,
        // to the installer, for the install URI.
        DownloadUtil.Companion.getInstance().installApk(new ContextWrapper(screen) {
            @Override
            public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                granted.append(toPackage).append(' ').append(uri);
            }
        });
        assertEquals(installer.getPackageName() + " " + install.getData(), granted.toString());
    }

    @Test
    public void aFailedDownloadIsNotInstalledAndTheUpdateCanBeStartedAgain() throws Exception {
        ForceUpdateActivity screen = openUpdate(0);
        view(screen, "upgrade_tv_now").performClick();
        long id = DownloadUtil.Companion.getDownloadId();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(id));
        // The request is marked FAILED and the completion broadcast is sent without any file being
        // written.
        request.setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        // After the failure the progress group hides, and the update button comes back visible
        // with its first label.
        assertEquals(View.GONE, view(screen, "gp_progress").getVisibility());
        assertEquals(View.VISIBLE, view(screen, "upgrade_tv_now").getVisibility());
        assertEquals("立即更新", text(screen, "upgrade_tv_now"));
        view(screen, "upgrade_tv_now").performClick();
        // A second click starts a new download, which shows the progress group again.
        assertEquals(View.VISIBLE, view(screen, "gp_progress").getVisibility());
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole response into memory; InputStream.transferTo needs Java 9 or later.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
