// Stand-in for the statistics and APM backends: the SDK server's credential paths (POST
// /api/v1/app/stsToken: new statistics credentials, or with module=apm the APM token, AES-encrypted
// with the key the operator shares with the app; POST /api/v1/app/crashPolicy: where crash logs go),
// the crash-log store (PUT /crashlogs/{policy}/{name}), and the cloud log services' uploads (Aliyun
// SLS PutLogs /logstores/{store}/shards/lb, Tencent CLS /structuredlog?topic_id=), which check the
// token and signature against the credentials issued here or by CorePaths and keep the records.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StatsPaths implements StandInServer.Paths {
    private final Gson gson = new Gson();
    private final Map<String, CorePaths.Credential> issued = new HashMap<>();
    private final Set<String> revoked = new HashSet<>();
    private final Map<String, String> platforms = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> logs = new HashMap<>();
    private final Map<String, String> policies = new HashMap<>();
    private final Map<String, String> crashLogs = new LinkedHashMap<>();
    private CorePaths core;
    private String url;
    private String apmKey;

    @Override
    public void register(StandInServer server) {
        core = server.area(CorePaths.class);
        url = server.url();
        server.handle("/api/v1/app/stsToken", this::stsToken);
        server.handle("/api/v1/app/crashPolicy", this::crashPolicy);
        server.handle("/crashlogs/", this::crashLog);
        server.handle("/logstores/", e -> upload(e, "LOG ", "x-acs-security-token", e.getRequestURI().getPath().split("/")[2]));
        server.handle("/structuredlog", e -> upload(e, "CLS ", "X-Cls-Token", "cls/" + StandInServer.form(e.getRequestURI().getRawQuery()).get("topic_id")));
    }

    /** The operator's AES key of the APM token, shared with the app's build. */
    public synchronized void setApmKey(String key) {
        apmKey = key;
    }

    /** The log service of an app's credentials from now on: "aliyun" (the default) or "tencent". */
    public synchronized void setPlatform(String appId, String platform) {
        platforms.put(appId, platform);
    }

    /** The log service that the app's credentials are for. */
    public synchronized String platform(String appId) {
        return platforms.getOrDefault(appId, "aliyun");
    }

    /** The credentials expire: uploads with them are refused with 401. */
    public synchronized void revoke(String keyId) {
        revoked.add(keyId);
    }

    /** The records uploaded to that Aliyun logstore, or to "cls/" + that Tencent topic, oldest first. */
    public synchronized List<Map<String, Object>> logs(String store) {
        return new ArrayList<>(logs.getOrDefault(store, List.of()));
    }

    /** The crash logs uploaded, by file name. */
    public synchronized Map<String, String> crashLogs() {
        return new LinkedHashMap<>(crashLogs);
    }

    private synchronized void stsToken(HttpExchange exchange) throws IOException {
        String body = StandInServer.body(exchange);
        String appId = exchange.getRequestHeaders().getFirst("X-Appid");
        if (!core.signedBy(appId, body, exchange.getRequestHeaders().getFirst("X-Sign"))) {
            StandInServer.answer(exchange, 403, "not signed by a registered app", null);
            return;
        }
        CorePaths.Credential c = new CorePaths.Credential(appId);
        issued.put(c.keyId, c);
        String platform = platform(appId);
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("platform", platform);
        token.put("accessKeyId", c.keyId);
        token.put("accessKeySecret", c.secret);
        token.put("securityToken", c.token);
        token.put("project", "gm-" + appId);
        token.put("endpoint", url);
        token.put("expiration", Instant.now().plusSeconds(3600).toString());
        if (!"apm".equals(gson.fromJson(body, Map.class).get("module"))) {
            token.put("logStore", "statistics");
            token.put("logStoreApm", "apm");
            token.put("topicId", "statistics");
            token.put("topicIdApm", "apm");
            StandInServer.answer(exchange, 200, "ok", token);
        } else if (apmKey == null) {
            StandInServer.answer(exchange, 500, "no APM key set", null);
        } else {
            token.put("logStore", "apm");
            token.put("credentials", Map.of("tmpSecretId", c.keyId, "tmpSecretKey", c.secret, "token", c.token));
            StandInServer.answer(exchange, 200, "ok", encrypt(gson.toJson(token)));
        }
    }

    private synchronized void crashPolicy(HttpExchange exchange) throws IOException {
        String body = StandInServer.body(exchange);
        String appId = exchange.getRequestHeaders().getFirst("X-Appid");
        if (!core.signedBy(appId, body, exchange.getRequestHeaders().getFirst("X-Sign"))) {
            StandInServer.answer(exchange, 403, "not signed by a registered app", null);
            return;
        }
        String policy = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        policies.put(policy, token);
        StandInServer.answer(exchange, 200, "ok", Map.of("url", url + "/crashlogs/" + policy, "token", token));
    }

    private synchronized void crashLog(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String token = policies.get(path[2]);
        if (!"PUT".equals(exchange.getRequestMethod()) || path.length != 4 || token == null
                || !token.equals(exchange.getRequestHeaders().getFirst("x-upload-token"))) {
            StandInServer.send(exchange, 403, "text/plain", "no such upload policy".getBytes(StandardCharsets.UTF_8));
            return;
        }
        crashLogs.put(path[3], StandInServer.body(exchange));
        StandInServer.send(exchange, 200, "text/plain", new byte[0]);
    }

    /** A log upload: {"__logs__": [record, ...]}, signed "LOG|CLS keyId:Base64(HMAC-SHA1(secret, body))". */
    private synchronized void upload(HttpExchange exchange, String scheme, String tokenHeader, String store) throws IOException {
        byte[] body = StandInServer.body(exchange).getBytes(StandardCharsets.UTF_8);
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        int colon = auth.indexOf(':');
        // The signature checked is HMAC-SHA1 of the raw body alone, for both schemes. Aliyun SLS
        // instead signs a canonical string built from the method, Content-MD5, Content-Type, Date,
        // its x-log and x-acs headers and the resource. So a client that signs as SLS expects gets
        // a 401 here.
        String keyId = auth.startsWith(scheme) && colon > 0 ? auth.substring(scheme.length(), colon) : "";
        CorePaths.Credential c = issued.containsKey(keyId) ? issued.get(keyId) : core.credential(keyId);
        if (c == null || revoked.contains(keyId) || !c.token.equals(exchange.getRequestHeaders().getFirst(tokenHeader))
                || !auth.substring(colon + 1).equals(hmacSha1(c.secret, body))) {
            byte[] error = "{\"errorCode\":\"Unauthorized\",\"errorMessage\":\"credentials not valid\"}".getBytes(StandardCharsets.UTF_8);
            StandInServer.send(exchange, 401, "application/json", error);
            return;
        }
        Map<String, List<Map<String, Object>>> parsed = gson.fromJson(new String(body, StandardCharsets.UTF_8),
                new TypeToken<Map<String, List<Map<String, Object>>>>() { }.getType());
        logs.computeIfAbsent(store, k -> new ArrayList<>()).addAll(parsed.get("__logs__"));
        StandInServer.send(exchange, 200, "application/json", new byte[0]);
    }

    private String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apmKey.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacSha1(String secret, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
