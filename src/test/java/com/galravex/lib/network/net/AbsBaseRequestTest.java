/*
 * A single Robolectric test checking that a CallBack subclass written without a type argument, as
 * Java callers do, receives the server's answer as a ResponseBean. It preInits the SDK, starts
 * StandInServer with app "raw" whose config holds use_pay, and points the DEFAULT domain at the
 * server. It then registers init parameters for "raw", sends an AppPolicyRequest and polls the
 * Recorder until an answer arrives.
 */
package com.galravex.lib.network.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galravex.lib.GMSDKUtil;
import com.galravex.lib.bean.InitParameter;
import com.galravex.lib.network.net.bean.ResponseBean;
import com.galravex.lib.network.net.domain.DomainConfig;
import com.galravex.lib.network.net.domain.DomainConfigFactory;
import com.galravex.lib.network.net.domain.DomainType;
import com.galravex.statistics.AppPolicyRequest;
import com.galravex.statistics.SDKConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import standin.CorePaths;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AbsBaseRequestTest {

    /** Records what a raw callback (as Java callers write them) receives. */
    static final class Recorder extends AbsBaseRequest.CallBack {
        /**
         * Success and defeat both go into one list, so await returns whichever came first.
         */
        final List<Object> results = new ArrayList<>();

        @Override
        public void onRequestSuccess(Object result) {
            results.add(result);
        }

        @Override
        public void onRequestDefeat(ResponseBean result) {
            results.add(result);
        }

        Object await() throws InterruptedException {
            // Polls for up to 10 s, sleeping 10 ms and then draining the main looper, so callbacks
            // posted to the main thread can run; if nothing arrives, results.get(0) throws.
            for (long end = System.currentTimeMillis() + 10_000; results.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return results.get(0);
        }
    }

    @Test
    public void rawCallBackGetsTheAnswerAsResponseBean() throws Exception {
        SDKConfigure.preInit((Application) RuntimeEnvironment.getApplication());
        StandInServer server = StandInServer.start();
        try {
            server.area(CorePaths.class).registerApp("raw", "k", Collections.singletonMap("use_pay", 1));
            // The DEFAULT domain's first URL is set to the server, so the request is sent there.
            DomainConfigFactory.setDomainConfig(DomainType.DEFAULT, new DomainConfig(server.url(), "", ""));
            GMSDKUtil.putInitParameter("raw", new InitParameter("raw", "k", "c", false, false, false, 0, DomainType.DEFAULT));
            Recorder recorder = new Recorder();
            new AppPolicyRequest("raw").setCallBack(recorder).sendPostRequest(new HashMap<String, Object>());

            // The raw callback gets a ResponseBean; its code is 200, and its data has to carry the
            // use_pay key registered above.
            ResponseBean<?> bean = (ResponseBean<?>) recorder.await();
            assertEquals(200, bean.getCode());
            // The data's text is used as the assertion message, so a failure shows what came back.
            assertTrue(String.valueOf(bean.getData()), String.valueOf(bean.getData()).contains("use_pay"));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
