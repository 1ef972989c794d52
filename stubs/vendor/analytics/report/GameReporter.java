// Stand-in for the Ocean Engine (TikTok ads) AppLog reporter, relocated under vendor.analytics (its
// servers can't be reached): init gives the device its ids; each reported event is recorded in
// `calls`, for tests to read.
package vendor.analytics.report;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class GameReporter {
    public static final GameReporter instance = new GameReporter();
    public final List<String> calls = new ArrayList<>();
    /** Session, device and install ids; null until init. */
    public String ssid;
    public String did;
    public String iid;

    private GameReporter() {
    }

    public void init(Context context, String appId, String channel, boolean debug) {
        calls.add("init " + appId + " " + channel + " " + debug);
        ssid = UUID.randomUUID().toString();
        if (did == null) {
            did = UUID.randomUUID().toString();
            iid = UUID.randomUUID().toString();
        }
    }

    public void report(String event, JSONObject params, int level) {
        calls.add(event + " " + params + " " + level);
    }
}
