// Stand-in for the SDK backend's update service: the operator publishes a new release of an app
// (version, notes, optional or forced, the APK file); the app policy (CorePaths) offers the app's
// latest release, and GET /update/<appId>/<version>.apk serves its file.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UpdatePaths implements StandInServer.Paths {
    private static final class Release {
        final String version;
        final String notes;
        final int status;
        final byte[] apk;

        Release(String version, String notes, int status, byte[] apk) {
            this.version = version;
            this.notes = notes;
            this.status = status;
            this.apk = apk;
        }
    }

    private final Map<String, Release> latest = new HashMap<>();
    private String url;

    @Override
    public void register(StandInServer server) {
        server.handle("/update/", this::download);
        url = server.url();
    }

    /** The operator publishes a release of the app: status 1 = optional, else forced. */
    public synchronized void publish(String appId, String version, String notes, int status, byte[] apk) {
        latest.put(appId, new Release(version, notes, status, apk));
    }

    /** The app's latest release as the policy offers it, or null when there is none. */
    public synchronized Map<String, Object> offer(String appId) {
        Release r = latest.get(appId);
        if (r == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("version", r.version);
        map.put("updateContent", r.notes);
        map.put("status", r.status);
        map.put("downloadUrl", url + "/update/" + appId + "/" + r.version + ".apk");
        return map;
    }

    private synchronized void download(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Release r = parts.length == 4 ? latest.get(parts[2]) : null;
        if (r == null || !parts[3].equals(r.version + ".apk")) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            StandInServer.send(exchange, 200, "application/vnd.android.package-archive", r.apk);
        }
    }
}
