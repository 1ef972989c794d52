// Stand-in for the SDK backend's app-policy API that SDKConfigure.init calls (POST
// /api/v1/app/upolicy). It keeps the apps its operator registered (id, key, granted permissions),
// checks each request's X-Sign against the app's key, and issues upload credentials for the app's
// log service (the one the operator set in StatsPaths), which the log-service paths of other areas
// can look up (credential(keyId)), and the app's latest release when the update service has one
// (UpdatePaths).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class CorePaths implements StandInServer.Paths {

    /** Upload credentials issued to one app. */
    public static final class Credential {
        public final String appId;
        public final String keyId;
        public final String secret;
        public final String token;

        Credential(String appId) {
            this.appId = appId;
            keyId = "STS." + UUID.randomUUID().toString().replace("-", "");
            secret = UUID.randomUUID().toString();
            token = UUID.randomUUID().toString();
        }
    }

    private static final class App {
        final String key;
        final Map<String, Integer> policy;

        App(String key, Map<String, Integer> policy) {
            this.key = key;
            this.policy = policy;
        }
    }

    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, Credential> credentials = new HashMap<>();
    private final Map<String, String> userAgents = new HashMap<>();
    private String url;
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        server.handle("/api/v1/app/upolicy", this::policy);
        url = server.url();
        this.server = server;
    }

    /**
     * The operator registers an app: its key and policy (use_login, use_pay, use_tripartite,
     * apm_tracker, apm_net_sample_rate, apm_crash: 1 = granted; duration_period; pay_sandbox).
     */
    public synchronized void registerApp(String appId, String appKey, Map<String, Integer> policy) {
        apps.put(appId, new App(appKey, new LinkedHashMap<>(policy)));
    }

    public synchronized Credential credential(String keyId) {
        return credentials.get(keyId);
    }

    /** Whether a request's body comes from that registered app: its X-Sign matches the app's key. */
    public synchronized boolean signedBy(String appId, String body, String sign) {
        App app = apps.get(appId);
        return app != null && md5(body + app.key).equals(sign);
    }

    /** The User-Agent of the last policy request of that app. */
    public synchronized String userAgent(String appId) {
        return userAgents.get(appId);
    }

    private synchronized void policy(HttpExchange exchange) throws IOException {
        String body = StandInServer.body(exchange);
        Map<String, String> form = StandInServer.form(body);
        String appId = String.valueOf(exchange.getRequestHeaders().getFirst("X-Appid"));
        userAgents.put(appId, exchange.getRequestHeaders().getFirst("User-Agent"));
        App app = apps.get(appId);
        if (app == null || !appId.equals(form.get("appid"))) {
            StandInServer.answer(exchange, 404, "app " + appId + " is not registered", null);
        } else if (!md5(body + app.key).equals(exchange.getRequestHeaders().getFirst("X-Sign"))) {
            StandInServer.answer(exchange, 403, "app key does not match app " + appId, null);
        } else {
            Credential c = new Credential(appId);
            credentials.put(c.keyId, c);
            Map<String, Object> sts = new LinkedHashMap<>();
            sts.put("platform", server.area(StatsPaths.class).platform(appId));
            sts.put("accessKeyId", c.keyId);
            sts.put("accessKeySecret", c.secret);
            sts.put("securityToken", c.token);
            sts.put("project", "gm-" + appId);
            sts.put("logStore", "statistics");
            sts.put("logStoreApm", "apm");
            sts.put("topicId", "statistics");
            sts.put("topicIdApm", "apm");
            sts.put("endpoint", url);
            sts.put("expiration", Instant.now().plusSeconds(3600).toString());
            Map<String, Object> data = new LinkedHashMap<>(app.policy);
            data.put("sts", sts);
            data.put("upgrade", server.area(UpdatePaths.class).offer(appId));
            StandInServer.answer(exchange, 200, "ok", data);
        }
    }


    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
