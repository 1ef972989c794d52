package com.galravex.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galravex.lib.network.net.domain.DomainConfig;
import com.galravex.lib.network.net.domain.DomainConfigFactory;
import com.galravex.lib.network.net.domain.DomainType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import standin.AccountPaths;
import standin.CorePaths;
import standin.StandInServer;

/**
 * Starts the example game under Robolectric against the stand-in server and prints the SDK's
 * callbacks and the screen: `mvn -q -B test -Dtest=ExampleRun` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The server starts before the app id is registered. It is stopped in the finally block,
        // even when the assertion fails.
        StandInServer server = StandInServer.start();
        try {
            // the operator's side: the game's app id and key are registered with these permissions
            Map<String, Integer> policy = new HashMap<>();
            policy.put("use_login", 1);
            policy.put("use_pay", 1);
            policy.put("use_tripartite", 0);
            policy.put("duration_period", 60);
            android.content.Context app = RuntimeEnvironment.getApplication();
            // The id and key come from the same string resources that ExampleActivity.setting
            // reads, so init sends exactly what is registered here.
            server.area(CorePaths.class).registerApp(app.getString(app.getResources().getIdentifier("app_id", "string", app.getPackageName())),
                    app.getString(app.getResources().getIdentifier("app_key", "string", app.getPackageName())), policy);
            // the SDK's domain setting points at the stand-in server
            DomainConfigFactory.setDomainConfig(DomainType.DEFAULT, new DomainConfig(server.url(), server.url(), server.url()));
            ExampleActivity.report("stand-in server at " + server.url());
            // a player who has an account and logged in with it on this device before
            server.area(AccountPaths.class).addUser("player1", "secret1");
            // commit() writes synchronously, so both entries are stored before the activity is
            // built below.
            app.getSharedPreferences("sp_account", android.content.Context.MODE_PRIVATE).edit()
                    .putString("account", "player1").putString("password", "secret1").commit();

            // setup() runs create, start and resume, so onCreate has already called
            // SDKConfigure.init when this returns.
            ExampleActivity game = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // Waits up to 10 s while the text is pending. Each pass sleeps 20 ms so background
            // answers can arrive, then idles the main looper to run the callbacks they posted.
            for (long end = System.currentTimeMillis() + 10_000;
                 game.status.getText().toString().endsWith("…") && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            ExampleActivity.report("screen shows: " + game.status.getText());
            // After the timeout the assertion fails and shows whatever text was last set.
            assertEquals("Logged in: player1", game.status.getText().toString());
        } finally {
            server.stop();
        }
    }
}
