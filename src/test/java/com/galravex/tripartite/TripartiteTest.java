/*
 * Checks that the SDK's init and TripartiteSdkManager relay game events only to the attribution
 * SDK named by HttpConstant.SDK_TRIPARTITE. The calls lists of the kuaishou, GDT, reyun, umeng and
 * TikTok classes serve as the record of what each SDK got. start pre-inits and inits for one
 * platform, clear empties the lists and received merges them, so a test compares one expected list
 * per platform. Pay reports are checked against the orders the server confirms, and preInit
 * against channels written into a built APK. Much of this state is static, so setUp and tearDown
 * reset keys, channels, stored orders and opened screens.
 */
package com.galravex.tripartite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.db.pay.PayOrderSql;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.net.domain.DomainConfig;
import com.galravex.lib.network.net.domain.DomainConfigFactory;
import com.galravex.lib.network.net.domain.DomainType;
import com.galravex.statistics.SDKConfigure;
import com.galravex.statistics.listener.IInitCallback;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.GDTAction;
import com.reyun.tracking.sdk.Tracking;
import com.umeng.commonsdk.UMConfigure;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.CorePaths;
import standin.StandInServer;
import standin.TripartitePaths;
import vendor.analytics.common.apk.channel.reader.impl.ApkChannelReader;
import vendor.analytics.hume.channel.ChannelInitializer;
import vendor.analytics.report.GameReporter;

@RunWith(RobolectricTestRunner.class)
public class TripartiteTest {
    private StandInServer server;
    private Application app;
    private Activity game;
    /** The screens a test opened, closed after it (the SDK counts the started ones). */
    private final List<ActivityController<Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        server = StandInServer.start();
        DomainConfigFactory.setDomainConfig(DomainType.DEFAULT, new DomainConfig(server.url(), server.url(), server.url()));
        // Every test's game1 policy has use_tripartite set to 1.
        server.area(CorePaths.class).registerApp("game1", "key1", Collections.singletonMap("use_tripartite", 1));
        app = RuntimeEnvironment.getApplication();
        // the host's attribution config (jl_key, ks_key, ... in its SDK config)
        HttpConstant.SDK_JL_KEY = "jl1";
        HttpConstant.SDK_JL_CHANNEL = "jlch";
        HttpConstant.SDK_KS_KEY = "ks1";
        HttpConstant.SDK_KS_NAME = "Game";
        HttpConstant.SDK_KS_CHANNEL = "ksch";
        HttpConstant.SDK_GDT_ID = "gdt1";
        HttpConstant.SDK_GDT_KEY = "gdtkey";
        HttpConstant.SDK_UM_KEY = "um1";
        HttpConstant.SDK_UM_CHANNEL = "umch";
        HttpConstant.SDK_RY_KEY = "ry1";
        HttpConstant.SDK_RY_CHANNEL = "rych";
        // Pay checking stays off until a test turns it on after start.
        SDKConstant.INSTANCE.setIS_INIT_PAY(false);
        // The game's screen is opened through open so that tearDown closes it as well.
        game = open().get();
        SDKContextHolder.init(app);
        // Orders kept from an earlier test would be checked at the next start, so all of them are
        // deleted first.
        for (PayOrderSql.OrderInfo stored : PayOrderSql.query()) PayOrderSql.delete(stored.order);
        // Drops anything the SDKs recorded during setup.
        clear();
    }

    private ActivityController<Activity> open() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screens.add(screen);
        return screen;
    }

    @After
    public void tearDown() {
        server.stop();
        screens.forEach(ActivityController::close);
        // the game's platform and the channels read stay for the process: leave none to later tests
        HttpConstant.SDK_TRIPARTITE = "";
        HttpConstant.SDK_AD_CHANNEL = HttpConstant.SDK_PROMOTE_INFO = HttpConstant.SDK_PROMOTE_KS = HttpConstant.SDK_PROMOTE_GDT = "";
        SDKConstant.INSTANCE.setIS_INIT_PAY(false);
        // Channel caches are reset so the next preInit reads the APK again.
        forgetChannels();
    }

    /**
     * Resets the cached channel, the initialized flag and every channel source slot, so a
     * following preInit reads sourceDir anew.
     */
    private static void forgetChannels() {
        ApkChannelReader.INSTANCE.setCachedChannel(null);
        ChannelInitializer.INSTANCE.setInitialized(false);
        Arrays.fill(ChannelInitializer.INSTANCE.getChannelSources(), null);
    }

    private static void clear() {
        TurboAgent.calls.clear();
        GDTAction.calls.clear();
        Tracking.calls.clear();
        UMConfigure.calls.clear();
        GameReporter.instance.calls.clear();
    }

    /** What the ad SDKs received, in order within each SDK. */
    private static List<String> received() {
        // The result is grouped by SDK in the fixed order ks, gdt, ry, um, tt. When only one SDK
        // is expected to hear anything, it is simply that SDK's calls in order.
        List<String> all = new ArrayList<>();
        TurboAgent.calls.forEach(c -> all.add("ks:" + c));
        GDTAction.calls.forEach(c -> all.add("gdt:" + c));
        Tracking.calls.forEach(c -> all.add("ry:" + c));
        UMConfigure.calls.forEach(c -> all.add("um:" + c));
        GameReporter.instance.calls.forEach(c -> all.add("tt:" + c));
        return all;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Unlike StatsRun's await, this one sleeps before idling and asserts only once after the
        // loop, so a condition that turns true right at the 10 s limit still passes.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The game starts the SDK with the given attribution platform in its config. */
    private void start(String platform) throws InterruptedException {
        // Set before preInit and init so that both see this start's platform.
        HttpConstant.SDK_TRIPARTITE = platform;
        SDKConfigure.preInit(app);
        AtomicBoolean done = new AtomicBoolean();
        SDKConfigure.init(game, "game1", "key1", "ch1", true, new IInitCallback() {
            public void initSuccess() { done.set(true); }
            // Any init error fails the test through the AssertionError.
            public void initError(int code, String message) { throw new AssertionError(message); }
        });
        await(done::get);
    }

    @Test
    public void startStartsOnlyTheConfiguredSdk() throws Exception {
        // Each row is a platform followed by the calls its start should send, in order. The last
        // row expects nothing, because no SDK matches it.
        String[][] cases = {
                {"kuaishou", "ks:init appId=ks1 appName=Game channel=ksch debug=true", "ks:onAppActive"},
                {"gdt", "gdt:setAnidEnable false", "gdt:init gdt1 gdtkey", "gdt:logAction START_APP", "gdt:start", "gdt:logAction START_APP"},
                {"reyun", "ry:setDebugMode true", "ry:init ry1 rych"},
                {"umeng", "um:preInit um1 umch", "um:submitPolicyGrantResult true", "um:setLogEnabled true", "um:init um1 umch 1"},
                {"tiktok", "tt:init jl1 jlch true"},
                {"a platform the config does not name"},
        };
        for (String[] c : cases) {
            // Cleared before start, so the list holds only what this start sent.
            clear();
            start(c[0]);
            // subList(1, length) drops the platform, leaving the expected calls; the platform
            // doubles as the failure message.
            assertEquals(c[0], Arrays.asList(c).subList(1, c.length), received());
        }
    }

    @Test
    public void eachEventReachesTheChosenSdkWithItsValues() throws Exception {
        // The purchase payload TikTok should get; currency_amount is the 6 passed to onPay.
        String purchase = "{\"content_type\":\"gem\",\"content_name\":\"60 gems\",\"content_id\":\"p60\",\"content_num\":1,"
                + "\"payment_channel\":\"alipay\",\"currency\":\"CNY\",\"is_success\":true,\"currency_amount\":6}";
        // The same calls go to every platform, and each SDK gets its own form. For onPay with 6,
        // Kuaishou gets 6.0, GDT 600 and umeng the order id GM1; onOrderSubmit gives umeng the
        // product id p60 instead.
        String[][] cases = {
                {"kuaishou", "ks:onRegister", "ks:onGameCreateRole Hero", "ks:onGameUpgradeRole 5", "ks:onOrderSubmit 6.0",
                        "ks:onPay 6.0", "ks:reportKeyPathOptimization tutorial"},
                {"gdt", "gdt:onRegister phone true", "gdt:onLogin phone true", "gdt:onCreateRole Hero", "gdt:onUpdateLevel 5",
                        "gdt:onCheckout gem 60 gems p60 1 CNY true", "gdt:onPurchase gem 60 gems p60 1 alipay CNY 600 true",
                        "gdt:logAction tutorial {\"step\":3}"},
                {"reyun", "ry:setRegisterWithAccountID u1", "ry:setLoginSuccessBusiness u1", "ry:setOrder p60 CNY 6.0",
                        "ry:setEvent tutorial {step=3}", "ry:exitSdk"},
                {"umeng", "um:onEvent __register {userid=u1}", "um:onEvent __login {userid=u1}", "um:onEvent __create_role {role=Hero}",
                        "um:onEvent __submit_payment {amount=6, item=60 gems, orderid=p60, userid=u1}",
                        "um:onEvent __finish_payment {amount=6, item=60 gems, orderid=GM1, userid=u1}", "um:onKillProcess"},
                {"tiktok", "tt:register {\"method\":\"phone\",\"is_success\":true} 1", "tt:login {\"method\":\"phone\",\"is_success\":true} 1",
                        "tt:create_gamerole {\"gamerole_id\":\"r1\"} 1", "tt:update_level {\"level\":5} 1", "tt:purchase " + purchase + " 1",
                        "tt:tutorial {\"step\":3} 1"},
                {"a platform the config does not name"},
        };
        for (String[] c : cases) {
            start(c[0]);
            // Cleared after start, so the list holds only the event calls and not init's.
            clear();
            TripartiteSdkManager.onRegister("phone", "u1");
            TripartiteSdkManager.onLogin("phone", "u1");
            TripartiteSdkManager.onCreateRole("r1", "Hero");
            TripartiteSdkManager.onUpdateLevel(5);
            TripartiteSdkManager.onOrderSubmit("gem", "60 gems", "p60", 6);
            TripartiteSdkManager.onPay("gem", "60 gems", "p60", "GM1", "alipay", 6);
            TripartiteSdkManager.onCustomEvents("tutorial", new JSONObject().put("step", 3));
            // onExit shows up only for reyun and umeng, as exitSdk and onKillProcess.
            TripartiteSdkManager.onExit();
            assertEquals(c[0], Arrays.asList(c).subList(1, c.length), received());
        }
    }

    @Test
    public void withSdkPayOnlyOrdersTheServerConfirmsAreReported() throws Exception {
        TripartitePaths orders = server.area(TripartitePaths.class);
        // The server knows only order GM1, paid with amount 6.
        orders.push("GM1", "gem", "60 gems", "p60", "alipay", 6, 0);
        start("kuaishou");
        // Set after start, so start itself runs with pay checking off. From here each onPay is
        // checked with the server before it is reported.
        SDKConstant.INSTANCE.setIS_INIT_PAY(true);
        clear();

        TripartiteSdkManager.onPay("gem", "60 gems", "p60", "GM1", "alipay", 6);
        TripartiteSdkManager.onPay("gem", "60 gems", "p60", "GM2", "alipay", 6);  // not delivered
        TripartiteSdkManager.onPay("gem", "60 gems", "p60", "GM1", "alipay", 60); // not what was paid
        // Waits for all three checks and a first report, then allows 300 ms and an idle for late
        // reports, so that a wrong extra report would fail the one-element assert.
        await(() -> orders.checks().size() == 3 && !received().isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ks:onPay 6.0"), received());
        // The first check sent carries the platform and the pay channel.
        Map<String, String> check = orders.checks().get(0);
        assertEquals("kuaishou", check.get("platform_id"));
        assertEquals("alipay", check.get("pay_channel"));

        // an order stored by an earlier run is checked at the next start; a key action goes to TikTok as such
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        PayOrderSql.insert("GM3", now, "p60", "6");
        orders.push("GM3", "gem", "60 gems", "p60", "alipay", 6, 1);
        clear();
        start("tiktok");
        // The first TikTok call is its init, as in the start cases. The second is game_addiction,
        // and afterwards PayOrderSql holds no order.
        await(() -> GameReporter.instance.calls.size() == 2);
        assertEquals("tt:game_addiction {\"origin_event\":\"关键行为\"} 1", received().get(1));
        assertTrue(PayOrderSql.query().isEmpty());
    }

    @Test
    public void gameScreensResumeAndPauseAreRelayed() throws Exception {
        start("kuaishou");
        clear();
        // open takes a new screen through resume, then pause follows; Kuaishou hears both, with
        // the Activity class name.
        open().pause();
        assertEquals(Arrays.asList("ks:onPageResume Activity", "ks:onPagePause Activity"), received());

        // A second start switches to GDT in the same process; on the new screen only its START_APP
        // action is relayed.
        start("gdt");
        clear();
        open().pause();
        assertEquals(Collections.singletonList("gdt:logAction START_APP"), received());
    }

    @Test
    public void preInitReadsTheAdChannelsThePackerWroteIntoTheApk() throws Exception {
        // v2: entries of the APK Signing Block (GDT's id 0x881155FF, Hume's channel info)
        File apk = apk(new int[]{0x881155FF, ChannelInitializer.HUME_BLOCK_ID},
                new String[]{"gdt_ch9", "{\"hume_channel_id\":\"hume7\"}"}, "");
        // The signing block holds GDT's value and Hume's JSON. preInit takes gdt_ch9 as both the
        // GDT promote channel and the ad channel, and hume7 from the JSON.
        preInitWith(apk);
        assertEquals("gdt_ch9", HttpConstant.SDK_PROMOTE_GDT);
        assertEquals("hume7", HttpConstant.SDK_PROMOTE_INFO);
        assertEquals("gdt_ch9", HttpConstant.SDK_AD_CHANNEL);

        // v1: without a signing block the channel is the ZIP comment
        preInitWith(apk(new int[0], new String[0], "gdt_v1"));
        assertEquals("gdt_v1", HttpConstant.SDK_PROMOTE_GDT);
    }

    private void preInitWith(File apk) {
        // preInit reads the APK from the application's sourceDir, so pointing that at the built
        // file is enough.
        app.getApplicationInfo().sourceDir = apk.getPath();
        // Caches are cleared first; otherwise the channel read from the previous APK would stay.
        forgetChannels();
        SDKConfigure.preInit(app);
    }

    /** A ZIP file with the given comment and, when ids are given, an APK Signing Block of those entries. */
    private File apk(int[] ids, String[] values, String comment) throws Exception {
        // A one-entry ZIP is written first, with the comment last in the file.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(new byte[]{1, 2, 3});
            out.closeEntry();
            out.setComment(comment);
        }
        ByteBuffer z = ByteBuffer.wrap(zip.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // The end of central directory record is 22 bytes plus the comment and ends the file;
        // offset 16 in it holds where the central directory starts.
        int eocd = z.capacity() - 22 - comment.getBytes(StandardCharsets.UTF_8).length;
        int cd = z.getInt(eocd + 16);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // Each pair is an 8-byte length counting the 4-byte id and the value, then the id and the
        // value. For example, gdt_ch9 is 7 bytes, so its length field is 11 and the pair takes 19
        // bytes.
        for (int i = 0; i < ids.length; i++) {
            byte[] v = values[i].getBytes(StandardCharsets.UTF_8);
            block.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(v.length + 4).putInt(ids[i]).array());
            block.write(v);
        }
        byte[] pairs = block.toByteArray();
        // The block is an 8-byte size, the pairs, the same size again and the 16-byte magic: pairs
        // + 32 bytes in all. Each size field holds pairs + 24, since it leaves out the leading
        // size field. No ids means no block.
        int blockSize = ids.length == 0 ? 0 : pairs.length + 32;
        ByteBuffer out = ByteBuffer.allocate(z.capacity() + blockSize).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes right before the central directory: first the entries, then the block,
        // then the central directory and the end record.
        out.put(z.array(), 0, cd);
        if (blockSize > 0) {
            out.putLong(pairs.length + 24).put(pairs).putLong(pairs.length + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        }
        out.put(z.array(), cd, z.capacity() - cd);
        // The end record moved by blockSize, so its central directory offset grows by blockSize
        // too, which keeps the block directly in front of the central directory it points to. With
        // no block, the same offset is written back.
        out.putInt(eocd + blockSize + 16, cd + blockSize);
        File file = File.createTempFile("game", ".apk");
        Files.write(file.toPath(), out.array());
        return file;
    }
}
