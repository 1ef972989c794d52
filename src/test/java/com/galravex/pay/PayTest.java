/*
 * Checks GMPayManager's pay flow and its cashier screens in Robolectric against a StandInServer
 * that serves app registration, pay ways and orders. Each test runs init to register game1 with a
 * pay policy and wait for SDKConfigure.init, calls getPayGame with a PayBean, builds PayActivity
 * from the Intent it started, taps a pay way and waits until Results holds the expected events.
 * The PayPaths area is read back to see what each order request carried, and PayOrderSql shows
 * which orders the SDK kept locally. The pay plugins' answers are preset through PayTask.setAnswer
 * and IpaynowPlugin.setAnswer.
 */
package com.galravex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.galravex.lib.db.pay.PayOrderSql;
import com.galravex.lib.network.net.domain.DomainConfig;
import com.galravex.lib.network.net.domain.DomainConfigFactory;
import com.galravex.lib.network.net.domain.DomainType;
import com.galravex.lib.util.ProxyUtils;
import com.galravex.pay.bean.PayBean;
import com.galravex.pay.bean.PayListBean;
import com.galravex.pay.callback.IPaySuccessCallback;
import com.galravex.pay.wechat.WechatPayWebActivity;
import com.galravex.statistics.SDKConfigure;
import com.galravex.statistics.listener.IInitCallback;
import com.ipaynow.plugin.IpaynowPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import paysdk.module.pay.adapter.PayListAdapter;
import standin.CorePaths;
import standin.PayPaths;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private StandInServer server;
    private PayPaths pay;
    private Activity game;
    /**
     * JUnit creates a new test object for each test, so each test gets fresh Results and no events
     * carry over.
     */
    private final Results results = new Results();

    /** What the game's IPaySuccessCallback received, in order. */
    static final class Results implements IPaySuccessCallback {
        /**
         * Synchronized so callbacks can append while the test thread polls size(); tests compare
         * whole strings such as "order 1 cp-1" or "paid 12 " plus the order number.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Order number from the latest orderResultSuccess, used to look the order up on the server
         * and in PayOrderSql.
         */
        String order;

        @Override
        public void orderResultSuccess(String order, int payType, String ext) {
            this.order = order;
            events.add("order " + payType + " " + ext);
        }

        @Override
        public void orderResultError(String msg) {
            events.add("orderError " + msg);
        }

        @Override
        public void payResultSuccess(int payType, String order) {
            events.add("paid " + payType + " " + order);
        }

        @Override
        public void payResultError(String msg) {
            events.add("payError " + msg);
        }
    }

    @Before
    public void setUp() {
        // A new server per test; tearDown stops it.
        server = StandInServer.start();
        pay = server.area(PayPaths.class);
        // All three domains point at the server, the third at its union path, so union-pay orders
        // land under PayPaths.UNION and are marked union there.
        DomainConfigFactory.setDomainConfig(DomainType.DEFAULT,
                new DomainConfig(server.url(), server.url(), server.url() + PayPaths.UNION));
        SDKConfigure.preInit((Application) RuntimeEnvironment.getApplication());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GMPayManager.INSTANCE.onPayInit(0); // a fresh process: pay not started
        // Preset plugin answers; tests expecting a paid result replace them before choosing a way.
        PayTask.setAnswer("6001");
        IpaynowPlugin.setAnswer("02");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** init as the game does, with the pay permission the server's operator granted. */
    private void init(int usePay) throws InterruptedException {
        init(usePay, 0);
    }

    /**
     * registerApp stores this policy as the app's permissions: use_pay decides whether getPayGame
     * opens the cashier and pay_sandbox switches Alipay to its sandbox; initError throws with the
     * server's message.
     */
    private void init(int usePay, int paySandbox) throws InterruptedException {
        Map<String, Integer> policy = new HashMap<>();
        policy.put("use_pay", usePay);
        policy.put("pay_sandbox", paySandbox);
        server.area(CorePaths.class).registerApp("game1", "key1", policy);
        boolean[] done = {false};
        SDKConfigure.init(game, "game1", "key1", "ch1", true, new IInitCallback() {
            @Override
            public void initSuccess() {
                done[0] = true;
            }

            @Override
            public void initError(int code, String message) {
                throw new AssertionError(message);
            }
        });
        // init answers asynchronously, so the wait keeps the main looper moving until initSuccess
        // runs.
        waitFor(() -> done[0]);
    }

    /**
     * Polls for up to 10 seconds, failing with timed out; each round sleeps 10 ms of real time for
     * work on other threads such as network calls, then advances the paused main looper by 10 ms
     * so posted callbacks and timers run.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * A complete bean; price 6 shows as ¥6 on the cashier, and an empty role name is enough for
     * getPayGame to drop it.
     */
    private static PayBean bean(String roleName) {
        PayBean bean = new PayBean();
        bean.setGame_id("game1");
        bean.setPrice("6");
        bean.setRole_id("r1");
        bean.setRole_name(roleName);
        bean.setServer_id("s1");
        bean.setServer_name("S1");
        bean.setProps_name("60 gems");
        bean.setTrade_no("cp-1");
        bean.setProdid("gems60");
        bean.setUserId("u1001");
        return bean;
    }

    /** getPayGame as the game calls it, then the cashier it opens, once it shows the server's ways. */
    private ActivityController<PayActivity> openCashier() throws InterruptedException {
        // The three-argument form, with no extra params.
        GMPayManager.getPayGame(game, bean("Hero"), results);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PayActivity> cashier = Robolectric.buildActivity(PayActivity.class, intent).setup();
        // The pay ways arrive from the server asynchronously, so the cashier is returned only once
        // its list is filled.
        waitFor(() -> adapter(cashier.get()).getItemCount() > 0);
        return cashier;
    }

    private static RecyclerView ways(Activity a) {
        return a.findViewById(ProxyUtils.getControl(a, "game_pay_rcy"));
    }

    private static PayListAdapter adapter(Activity a) {
        return (PayListAdapter) ways(a).getAdapter();
    }

    /** The player taps the cell of that pay way. */
    private static void choose(Activity a, int payType) {
        RecyclerView rv = ways(a);
        // Measures and lays the list out at 960 by 960 so RecyclerView creates view holders; with
        // no layout findViewHolderForAdapterPosition finds none.
        rv.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 960, 960);
        List<PayListBean> list = adapter(a).getPayList();
        // Searches by pay type, not position, because the order of ways comes from the server; an
        // absent type fails with no pay way.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPay_type() == payType) {
                rv.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no pay way " + payType);
    }

    private static String text(Activity a, String id) {
        return ((TextView) a.findViewById(ProxyUtils.getControl(a, id))).getText().toString();
    }

    /**
     * True only if some locally stored order has this order number.
     */
    private static boolean stored(String order) {
        for (PayOrderSql.OrderInfo info : PayOrderSql.query()) {
            if (info.order.equals(order)) return true;
        }
        return false;
    }

    /**
     * Registers the package with the shadow PackageManager so the SDK sees that app as installed.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void getPayGameInBothFormsOpensTheCashierWithTheServersPayWays() throws Exception {
        init(1);
        // Ways 1, 2 and 5 in that order; the list keeps the server's order, so index 1 is type 2
        // with its name.
        pay.setPayWays("game1", 1, 2, 5);

        PayActivity cashier = openCashier().get();
        List<PayListBean> list = adapter(cashier).getPayList();
        assertEquals(3, list.size());
        assertEquals(2, list.get(1).getPay_type());
        assertEquals("微信", list.get(1).getName());
        assertEquals("¥6", text(cashier, "tv_pay_money"));
        assertEquals("区服：S1　角色：Hero", text(cashier, "tv_pay_game_info"));
    }

    @Test
    public void choosingAWayCreatesTheOrderAndTheUnpaidAnswerReachesTheGame() throws Exception {
        init(1);
        // The four-argument form forwards extra params; channel_extra must arrive in the order
        // request next to the bean's uid.
        Map<String, Object> params = new HashMap<>();
        params.put("channel_extra", "x1");
        GMPayManager.getPayGame(game, bean("Hero"), params, results);
        PayActivity cashier = Robolectric.buildActivity(PayActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        waitFor(() -> adapter(cashier).getItemCount() > 0);

        choose(cashier, 1);
        // The game first gets the created order (type 1, the CP trade number cp-1 as ext), then
        // the plugin's unpaid answer.
        waitFor(() -> results.events.size() == 2);

        assertEquals("order 1 cp-1", results.events.get(0));
        assertEquals("payError 支付失败", results.events.get(1));
        PayPaths.Order order = pay.order(results.order);
        assertEquals("u1001", order.request.get("uid"));
        assertEquals("x1", order.request.get("channel_extra"));
        // A plain order is not a union order and is not kept in PayOrderSql.
        assertFalse(order.union);
        assertTrue(cashier.isFinishing());
        assertFalse(stored(results.order));
    }

    @Test
    public void alipaysPaidAnswerReachesTheGameAsPaid() throws Exception {
        init(1);
        // An answer the cashier treats as paid, so payResultSuccess gets type 12 and the order
        // number.
        PayTask.setAnswer("9000");
        PayActivity cashier = openCashier().get();

        choose(cashier, 12);
        waitFor(() -> results.events.size() == 2);

        assertEquals("paid 12 " + results.order, results.events.get(1));
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void ipaynowsPaidAnswerReachesTheGameWithTheOrder() throws Exception {
        init(1);
        IpaynowPlugin.setAnswer("00");
        PayActivity cashier = openCashier().get();

        choose(cashier, 5);
        waitFor(() -> results.events.size() == 2);

        assertEquals("paid 5 " + results.order, results.events.get(1));
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void theServersSandboxPolicySwitchesAlipayToItsSandbox() throws Exception {
        // Policy with pay_sandbox 1.
        init(1, 1);

        PayActivity cashier = openCashier().get();

        assertEquals(View.VISIBLE, cashier.findViewById(ProxyUtils.getControl(cashier, "tv_sandbox")).getVisibility());
        assertTrue(EnvUtils.isSandBox());
    }

    @Test
    public void queryOrderStatusReportsTheServersStatus() throws Exception {
        init(1);
        // Alipay is installed before the union way 22 is chosen.
        install("com.eg.android.AlipayGphone");
        PayActivity cashier = openCashier().get();
        choose(cashier, 22); // union pay: the order is made on the union domain and handed to its plugin
        waitFor(() -> results.order != null);
        assertTrue(pay.order(results.order).union);
        assertTrue(stored(results.order));

        // The first query finds the order still unpaid on the server: payError, and the cashier
        // stays open for another query.
        GMPayManager.INSTANCE.queryOrderStatus(cashier, results.order, 22);
        waitFor(() -> results.events.size() == 2);
        assertEquals("payError 支付失败", results.events.get(1));
        assertFalse(cashier.isFinishing());

        // Once the server marks it paid, the next query reports paid, removes the stored order and
        // closes the cashier.
        pay.markPaid(results.order);
        GMPayManager.INSTANCE.queryOrderStatus(cashier, results.order, 22);
        waitFor(() -> results.events.size() == 3);
        assertEquals("paid 22 " + results.order, results.events.get(2));
        assertFalse(stored(results.order));
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void withoutPayPermissionOnlyTheMessageShows() throws Exception {
        // use_pay 0: getPayGame only shows the no-permission toast; no cashier starts and the game
        // gets no callback.
        init(0);

        GMPayManager.getPayGame(game, bean("Hero"), results);
        // idle() runs the work posted to the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("支付功能未开通，请联系运营获取权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(results.events.isEmpty());
    }

    @Test
    public void aPayBeanWithAnEmptyFieldIsDropped() throws Exception {
        init(1);

        // Empty role name with null params: the bean is dropped with no toast, cashier or
        // callback.
        GMPayManager.getPayGame(game, bean(""), null, results);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(game).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(results.events.isEmpty());
    }

    @Test
    public void payCodeScreenShowsTheQrCodeAndItsCountdownEndsTheOrder() throws Exception {
        init(1);
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15"); // on an emulator Alipay pays by code
        // The server gives the code a 5-second life, so the countdown starts at 00:05 or just
        // below.
        pay.setCodeSeconds(5);
        PayActivity cashier = openCashier().get();
        choose(cashier, 1);
        Intent intent = shadowOf(cashier).getNextStartedActivity();
        assertEquals(PayCodeActivity.class.getName(), intent.getComponent().getClassName());

        // The code screen's order asks for pay_way 3 with a code image, and the QR bitmap it shows
        // is 180 pixels wide.
        PayCodeActivity code = Robolectric.buildActivity(PayCodeActivity.class, intent).setup().get();
        waitFor(() -> results.order != null);
        PayPaths.Order order = pay.order(results.order);
        assertEquals("3", order.request.get("pay_way"));
        assertEquals("1", order.request.get("is_code_img"));
        ImageView qr = code.findViewById(ProxyUtils.getControl(code, "img_pay_code"));
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        assertEquals(180, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        assertEquals("请使用支付宝扫码支付", text(code, "tv_pay_code_desc"));
        assertTrue(text(code, "tv_countdown").matches("00:0[1-5]"));

        // Six seconds of main-looper time run the countdown past zero: it shows 00:00 and the
        // expired view appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("00:00", text(code, "tv_countdown"));
        assertEquals(View.VISIBLE, code.tvPayCodeExpired.getVisibility());
        // the 10-second status polling ended with the code: no query reaches the game
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The real sleep lets any background request finish and idle delivers its callbacks; only
        // the order event may be present.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.events.size());
    }

    @Test
    public void closingThePayCodeScreenBeforeTheOrderReturnsStartsNoPolling() throws Exception {
        init(1);
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15"); // on an emulator Alipay pays by code
        PayActivity cashier = openCashier().get();
        choose(cashier, 1);
        // The code screen is destroyed right after setup, before the order reply arrives.
        Robolectric.buildActivity(PayCodeActivity.class, shadowOf(cashier).getNextStartedActivity()).setup().destroy();
        waitFor(() -> results.order != null);

        // Thirty seconds of looper time plus a real sleep give any polling a chance to run; the
        // game must still hold only the order event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.events.size());
    }

    @Test
    public void returningFromWechatChecksTheOrderStatus() throws Exception {
        init(1);
        // With WeChat installed, way 2 opens WechatPayWebActivity with the server's H5 page for
        // this order and the server URL as referer.
        install("com.tencent.mm");
        ActivityController<PayActivity> cashier = openCashier();
        choose(cashier.get(), 2);
        waitFor(() -> results.order != null);
        Intent web = shadowOf(cashier.get()).getNextStartedActivity();
        assertEquals(WechatPayWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.url() + "/pay/h5?order_no=" + results.order, web.getStringExtra("URL"));
        assertEquals(server.url(), web.getStringExtra("referer"));

        pay.markPaid(results.order); // the player paid in WeChat
        // Pausing and resuming the cashier, as when the player returns from WeChat, makes it query
        // the order status.
        cashier.pause().resume();
        waitFor(() -> results.events.size() == 2);

        assertEquals("paid 2 " + results.order, results.events.get(1));
        assertTrue(cashier.get().isFinishing());
        assertFalse(stored(results.order));
    }

    @Test
    public void returningUnpaidGivesUpAfterThreeFailReplies() throws Exception {
        init(1);
        install("com.tencent.mm");
        ActivityController<PayActivity> cashier = openCashier();
        choose(cashier.get(), 2);
        waitFor(() -> results.order != null);

        // Without markPaid, the status checks started by the resume end in payError and the
        // cashier finishes.
        cashier.pause().resume();
        waitFor(() -> results.events.size() == 2);

        assertEquals("payError 支付失败", results.events.get(1));
        assertTrue(cashier.get().isFinishing());
    }

    @Test
    public void anOrderTheServerRefusesReachesTheGameAsOrderError() throws Exception {
        init(1);
        PayBean bean = bean("Hero");
        bean.setUserId(null); // no logged-in user
        GMPayManager.getPayGame(game, bean, results);
        PayActivity cashier = Robolectric.buildActivity(PayActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        waitFor(() -> adapter(cashier).getItemCount() > 0);

        choose(cashier, 5);
        // A single event: the refused order reaches orderResultError with the server's message and
        // no pay result follows.
        waitFor(() -> results.events.size() == 1);

        assertEquals("orderError not logged in", results.events.get(0));
        assertTrue(cashier.isFinishing());
    }
}
