// Stand-in for the cloud phone SDK's server: channel login and out-of-game login,
// the online-time check and its poll, the exit-guide settings, the game's data, the float-ball
// tap count and the pages' own POST, plus small H5 pages for the pop-ups. Each request's params
// come RSA-encrypted in "rsa_params" (decrypted with the private half of the SDK's key) and signed
// with the app key of the x-Appid header; a logged-in user is known by the X-token it was issued.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;

public final class CloudPhonePaths implements StandInServer.Paths {
    private static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBAMgkH1+PLxG75AsB125n+o7eqYnYKfu4Dz4zd1lUmr1tO+3KP9bGIyDqr/YEta5tN0JXUekNWCKvC9q4GQaIqHMs2uVg+yAuRgAm0hsm8Gz7L7Foj05hJzDn4n5UUd9T1TYlHnoGk9rADRMa9PIrdCCE34gCD9FsqZ/8rOVTuxCVAgMBAAECgYBpE84E9b/Yp7UKsmTQ6nZ6HB0W6g7gwbn/BjZbCDhVy8vzBISP1mcLGSxZFg/tDBo/EmlG2mKzkwO+SXmaHJWTNQHehHvq+t0RvVy01VJEvXIrI0CNJyLwVhHs5L4kuAwulxk+ZoDzE4F3lz7L/Rpo6dkt3bGGtBXNBeI9qc85AQJBAOOer+YwzU5XNGRcB9ko1OEd0PBb3TZr7R8SwBLLBA/2MF+GguDjm0JTuRj5kRGqhr/p/bPDH2UjGcLVc8tQgR0CQQDhGFnb+FZlQnLB7+YNgO1lyelbe/7FEaI8n2PaeSfh1VSsHq4d5WN3228h5bCIRT2ZX8mVyfRahhl0Hj9EWOvZAkBwZQZEayqlmWf0eoEhmQjtFBT86s+jtM1Ev7R6UybxXsZqFPiBZcJfkQngLDOW/pZFI5yz7BCPlzJ8Q3xHE7x9AkB2OSjxDJSr6GOHkq18iCunm43R++UKskFIn9p9I8cbqMUpBZAjqZg9mmXbIt0+JUe+J34kCwcpCGeUAlLuXdm5AkEAicfj9NDOHMR0hV0qSx1plUO1q0xYtSoUulosir46zBKtU4oiS3WbbLd97rkgYQ/IJogdTG/QmFbE8MTEu701Pw==";

    /** An app the operator set up, with its cloud phone policy (public fields the operator edits). */
    public static final class App {
        public final String key;
        public final String gameId;
        public final String packageName;
        /** -1: cloud phone off; 0: it opens after needMinute minutes online; 1: open for everyone. */
        public int policy = 0;
        public int needMinute = 30;
        /** The poll in the time slot opens it at once. */
        public boolean openInTimeSlot;
        public String timeSlotToShow = "";
        public double pollingFrequency = 5;
        public int tipsOpen = 1;
        public int tipsDailyMax = 3;
        public int tipsSeconds = 5;
        public String tipsText = "云手机挂机，离线也能玩";
        public int exitGuideOpen = 1;
        public int exitGuideDailyMax = 2;
        public String exitGuidePageName = "guide";
        /** A fault on the server's side: its login answers 200 without the user's data. */
        public boolean loginWithoutData;

        App(String key, String gameId, String packageName) {
            this.key = key;
            this.gameId = gameId;
            this.packageName = packageName;
        }
    }

    /** A user logged in through the SDK. */
    public static final class User {
        public final String uid;
        public int onlineMinute;
        public int unread;
        public int hoverBallClicks;
        public String payTag = "0";
        public final List<String> gameData = new ArrayList<>();

        User(String uid) {
            this.uid = uid;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, String> channelJwts = new HashMap<>();
    private final Map<String, User> usersByChannelUid = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final List<Map<String, Object>> pagePosts = new ArrayList<>();
    private String url;

    @Override
    public void register(StandInServer server) {
        url = server.url();
        server.handle("/api/cloudphone/v1/login", e -> login(e, false));
        server.handle("/api/cloudphone/v1/login/outgame", e -> login(e, true));
        server.handle("/api/cloudphone/v1/online/check", e -> onlineTime(e, false));
        server.handle("/api/cloudphone/v1/online/period", e -> onlineTime(e, true));
        server.handle("/api/cloudphone/v1/exit/guide", this::exitGuide);
        server.handle("/api/cloudphone/v1/game/data", this::gameData);
        server.handle("/api/cloudphone/v1/hoverball/click", this::hoverBall);
        server.handle("/api/cloudphone/v1/h5/post", this::pagePost);
        server.handle("/cloudphone/h5/", this::page);
    }

    public synchronized App registerApp(String appId, String appKey, String gameId, String packageName) {
        App app = new App(appKey, gameId, packageName);
        apps.put(appId, app);
        return app;
    }

    /** The channel signs its user in and gives the game that user's JWT. */
    public synchronized void registerChannelUser(String channelId, String channelUid, String jwt) {
        channelJwts.put(channelId + "/" + jwt, channelUid);
    }

    public synchronized User user(String channelUid) {
        return usersByChannelUid.get(channelUid);
    }

    /** The params of each page POST received, in order. */
    public synchronized List<Map<String, Object>> pagePosts() {
        return new ArrayList<>(pagePosts);
    }

    /** A request's checked params; answers the error itself and gives null when they don't check. */
    private Map<String, Object> params(HttpExchange e, App[] appOut) throws IOException {
        String appId = e.getRequestHeaders().getFirst("x-Appid");
        App app = apps.get(appId);
        if (app == null) {
            StandInServer.answer(e, 404, "app " + appId + " is not registered", null);
            return null;
        }
        String body = StandInServer.body(e);
        String encrypted;
        if (body.startsWith("{")) {
            encrypted = JsonParser.parseString(body).getAsJsonObject().get("rsa_params").getAsString();
        } else {
            encrypted = StandInServer.form(body.isEmpty() ? e.getRequestURI().getRawQuery() : body).get("rsa_params");
        }
        Map<String, Object> params;
        try {
            params = gson.fromJson(decrypt(encrypted), TreeMap.class);
        } catch (Exception ex) {
            StandInServer.answer(e, 400, "rsa_params can't be read", null);
            return null;
        }
        Object sign = params.remove("sign");
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, Object> p : params.entrySet()) {
            String v = p.getValue() instanceof Double && (Double) p.getValue() % 1 == 0
                    ? String.valueOf(((Double) p.getValue()).longValue()) : String.valueOf(p.getValue());
            if (p.getValue() != null && !v.isEmpty()) {
                content.append(content.length() == 0 ? "" : "&").append(p.getKey()).append('=').append(v);
            }
        }
        if (!CorePaths.md5(content + "&key=" + app.key).equals(sign)) {
            StandInServer.answer(e, 403, "sign does not match", null);
            return null;
        }
        appOut[0] = app;
        return params;
    }

    private User user(HttpExchange e) throws IOException {
        User user = usersByToken.get(e.getRequestHeaders().getFirst("X-token"));
        if (user == null) {
            StandInServer.answer(e, 401, "not logged in", null);
        }
        return user;
    }

    private synchronized void login(HttpExchange e, boolean outGame) throws IOException {
        App[] app = new App[1];
        Map<String, Object> p = params(e, app);
        if (p == null) return;
        String channelId = String.valueOf(p.get("channelId"));
        if (!app[0].gameId.equals(p.get("gameId"))) {
            StandInServer.answer(e, 404, "game " + p.get("gameId") + " is not this app's", null);
            return;
        }
        String channelUid = outGame ? (String) p.get("channelUserId") : channelJwts.get(channelId + "/" + p.get("channelJwt"));
        if (channelUid == null || channelUid.isEmpty() || outGame && !app[0].packageName.equals(p.get("packageName"))) {
            StandInServer.answer(e, 401, outGame ? "unknown user or package" : "channelJwt is not valid", null);
            return;
        }
        String appId = e.getRequestHeaders().getFirst("x-Appid");
        User user = usersByChannelUid.computeIfAbsent(channelUid, k -> new User(String.valueOf(10000 + usersByChannelUid.size())));
        String token = UUID.randomUUID().toString();
        usersByToken.put(token, user);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("token", token);
        d.put("uid", user.uid);
        d.put("username", "user" + user.uid);
        d.put("serverToken", UUID.randomUUID().toString());
        d.put("memId", user.uid);
        d.put("proId", app[0].gameId);
        d.put("appLicenseId", appId);
        d.put("pollingFrequency", app[0].pollingFrequency);
        d.put("timeSlotToShow", app[0].timeSlotToShow);
        d.put("sdkH5Version", "1");
        d.put("serverVersion", "1");
        d.put("h5Url", url + "/cloudphone/h5/index");
        d.put("h5CustomerUrl", url + "/cloudphone/h5/customer");
        d.put("unreadMsgNum", user.unread);
        d.put("appParams", Map.of("packageName", app[0].packageName));
        Map<String, Object> tips = new LinkedHashMap<>();
        tips.put("isOpen", app[0].tipsOpen);
        tips.put("dailyMaxPopTimes", app[0].tipsDailyMax);
        tips.put("popHiddenSeconds", app[0].tipsSeconds);
        tips.put("floatText", app[0].tipsText);
        d.put("floatPopConfig", tips);
        StandInServer.answer(e, 200, "ok", app[0].loginWithoutData ? null : d);
    }

    private synchronized void onlineTime(HttpExchange e, boolean poll) throws IOException {
        App[] app = new App[1];
        Map<String, Object> p = params(e, app);
        User user = p == null ? null : user(e);
        if (user == null) return;
        user.onlineMinute = Math.max(user.onlineMinute, ((Number) p.getOrDefault("onlineMinute", 0.0)).intValue());
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("onlineMinute", user.onlineMinute);
        d.put("payTag", user.payTag);
        if (app[0].policy < 0) {
            d.put("open", -1);
        } else if (app[0].policy > 0 || user.onlineMinute >= app[0].needMinute || poll && app[0].openInTimeSlot) {
            d.put("open", 1);
            d.put("openReason", app[0].policy > 0 ? "open" : user.onlineMinute >= app[0].needMinute ? "online " + user.onlineMinute + " min" : "time slot");
        } else {
            d.put("open", 0);
            d.put("showIconNeedMinute", app[0].needMinute);
        }
        StandInServer.answer(e, 200, "ok", d);
    }

    private synchronized void exitGuide(HttpExchange e) throws IOException {
        App[] app = new App[1];
        if (params(e, app) == null || user(e) == null) return;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("isOpen", app[0].exitGuideOpen);
        d.put("dailyMaxPopTimes", app[0].exitGuideDailyMax);
        d.put("pageUrl", url + "/cloudphone/h5/guide");
        d.put("pageName", app[0].exitGuidePageName);
        StandInServer.answer(e, 200, "ok", d);
    }

    private synchronized void gameData(HttpExchange e) throws IOException {
        App[] app = new App[1];
        Map<String, Object> p = params(e, app);
        User user = p == null ? null : user(e);
        if (user == null) return;
        Object data = p.get("gameData");
        try {
            JsonObject json = JsonParser.parseString(String.valueOf(data)).getAsJsonObject();
            user.gameData.add(json.toString());
            StandInServer.answer(e, 200, "ok", "stored " + json.size() + " fields as record " + user.gameData.size());
        } catch (RuntimeException ex) {
            StandInServer.answer(e, 400, "gameData is not a JSON object", null);
        }
    }

    private synchronized void hoverBall(HttpExchange e) throws IOException {
        App[] app = new App[1];
        User user = params(e, app) == null ? null : user(e);
        if (user == null) return;
        user.hoverBallClicks++;
        StandInServer.answer(e, 200, "ok", user.hoverBallClicks);
    }

    private synchronized void pagePost(HttpExchange e) throws IOException {
        App[] app = new App[1];
        Map<String, Object> p = params(e, app);
        if (p == null) return;
        pagePosts.add(p);
        StandInServer.answer(e, 200, "ok", pagePosts.size());
    }

    /** The pop-ups' pages: each greets the user the bridge names and offers the page's actions. */
    private void page(HttpExchange e) throws IOException {
        String name = e.getRequestURI().getPath().substring("/cloudphone/h5/".length());
        String action = "index".equals(name)
                ? "<button onclick=\"UserCloudPhoneJS.showUserCustomerWindow()\">客服</button>"
                : "guide".equals(name) ? "<button onclick=\"UserCloudPhoneJS.exitGame()\">退出游戏</button>"
                : "<button onclick=\"UserCloudPhoneJS.hidePopWindow()\">关闭</button>";
        String html = "<html><body><h3>" + name + "</h3><p id=u></p>" + action
                + "<script>var u=UserCloudPhoneJS.getUserInfo();document.getElementById('u').textContent=u?JSON.parse(u).uid:'';</script>"
                + "</body></html>";
        StandInServer.send(e, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }


    private static String decrypt(String base64) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] bytes = Base64.getDecoder().decode(base64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i += 128) {
            out.write(cipher.doFinal(bytes, i, Math.min(128, bytes.length - i)));
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
