// Stand-in for the streaming client's back ends, which can't be had here: the SQC cloud API (the
// fastcloud, pool and sc apps), the CPC REST client API and OpenAPI, the trace and i18n hosts.
// Every answer is computed from the request and this state: the users, the login tokens the
// operator registered for them and the tokens issued to them, the devices (on 127.0.0.1) and their
// owners and shares, the launch sessions and their visitors, the queue, the CPC app and its signing
// secret, the traces and log uploads, and what the operator set: member, stream profiles, language
// packages, install blacklists, announcement. Also a cloud phone's upload server (wss /setup/lfts,
// on a TLS socket of its own with a certificate made for it): storage queries, file transfers,
// installs of APKs.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StreamPaths implements StandInServer.Paths {

    public static final class User {
        public String rtcAccessToken, rtcSecretKey, codec = "", queueToken, phone, tempToken;
        /** The token the user signed in with, as the operator registered it: the auth API trades it for the RTC tokens. */
        public String loginToken;
        /** The cloud phone's class: 1 mobile, 2 tablet. */
        public int classify = 1;
        public int renewals;
    }

    public static final class Device {
        public final String id, address;
        public final int aport;
        public String owner;
        public boolean booted, frozen, root;
        public long expireTime;
        public int reboots;

        /** On the loopback address; each device has ports aport to aport + 7 of its own. */
        Device(int n) {
            id = "device-" + n;
            address = "127.0.0.1";
            aport = 30000 + 10 * n;
        }
    }

    static final class Session {
        String room, player, userId;
        Device device;
        /** Users who joined the room: their player session, and the rights the room's player granted them. */
        final Map<String, String> visitors = new HashMap<>(), rights = new HashMap<>();
        int statePolls, resultPolls;
        boolean captureAsked;
        JSONObject data;
    }

    public final Map<String, User> users = new HashMap<>();
    public final List<Device> devices = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Session> tasks = new HashMap<>();
    public final LinkedList<String> waiting = new LinkedList<>();
    public final List<String> granted = new ArrayList<>();
    public final List<JSONObject> traces = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> installReports = new ArrayList<>();
    /** The SDK config the server hands out (both platforms). */
    public final JSONObject sdkConfig = new JSONObject();
    /** Per member: config code to value, answered by the query-config API. */
    public final Map<String, Map<String, String>> memberConfig = new HashMap<>();
    /** The CPC app allowed to call: app key and its secret. */
    public String cpcAppKey, cpcAppSecret;
    /** The member (tenant) the users play under, as the operator set it up. */
    public String memberId;
    /** Stream profiles by client device model (the request's category). */
    public final Map<String, JSONObject> profiles = new HashMap<>();
    /** Language packages by member and language, e.g. "m1/en". */
    public final Map<String, JSONObject> i18n = new HashMap<>();
    /** Packages that may not be installed, by client group code. */
    public final Map<String, List<String>> installBlackList = new HashMap<>();
    /** The system announcement the operator put up (labelType, content), none while null. */
    public JSONObject announcement;
    /** Set: the announcement is a block, the server refuses with this code. */
    public String announcementBlockCode;
    /** How many result queries an asynchronous launch task answers "not finished" before its result. */
    public int unfinishedTaskPolls = 1;
    /** Device shares: shareId, deviceId, userId (the owner) and shareUserId. */
    public final List<JSONObject> shares = new ArrayList<>();
    /** Log objects handed out for upload, to their user, and those reported uploaded. */
    final Map<String, String> logUploads = new HashMap<>();
    public final List<String> logRecords = new ArrayList<>();
    private StandInServer server;
    private int serial;

    public StreamPaths() {
        devices.add(new Device(1));
    }

    @Override
    public void register(StandInServer server) {
        this.server = server;
        for (String app : new String[]{"/fastcloud-api/", "/fastcloud-pool-api/", "/fastcloud-sc/"}) {
            server.handle(app, ex -> run(() -> sqc(ex, app)));
        }
        server.handle("/cpc", ex -> run(() -> cpc(ex)));
        server.handle("/trace/", ex -> run(() -> {
            traces.add(new JSONObject(StandInServer.body(ex)));
            StandInServer.json(ex, "{\"code\":1,\"data\":true}");
        }));
        server.handle("/i18n/", ex -> run(() -> {
            String[] p = ex.getRequestURI().getPath().split("/");
            JSONObject pack = i18n.get(p[2] + "/" + p[3].replace(".json", ""));
            if (pack == null) {
                StandInServer.send(ex, 404, "text/plain", new byte[0]);
            } else {
                StandInServer.json(ex, pack.toString());
            }
        }));
    }

    interface Work {
        void run() throws Exception;
    }

    static void run(Work work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void addDevice() {
        devices.add(new Device(devices.size() + 1));
    }

    /** The user's stream ends server-side: the device is freed for the queue. */
    public synchronized void release(String userId) {
        for (Device d : devices) {
            if (userId.equals(d.owner)) {
                d.owner = null;
            }
        }
    }

    public synchronized User user(String userId) {
        return users.computeIfAbsent(userId, k -> new User());
    }

    // ---- SQC cloud API ----

    private synchronized void sqc(HttpExchange ex, String app) throws Exception {
        String path = ex.getRequestURI().getPath().substring(app.length());
        Headers h = ex.getRequestHeaders();
        String userId = h.getFirst("USER_ID"), token = h.getFirst("ACCESS_TOKEN");
        Map<String, String> p = StandInServer.form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            p.putAll(StandInServer.form(StandInServer.body(ex)));
        }
        if (userId == null || token == null || token.isEmpty()) {
            StandInServer.send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        User u = user(userId);
        boolean auth = path.equals("v1/auth/token") || path.equals("v1/client_token/get_token");
        if (!token.equals(auth ? u.loginToken : u.rtcAccessToken)) {
            StandInServer.send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        if (auth) {
            u.rtcAccessToken = "rtc-" + UUID.randomUUID();
            u.rtcSecretKey = UUID.randomUUID().toString().replace("-", "");
            reply(ex, new JSONObject().put("rtcAccessToken", u.rtcAccessToken).put("rtcSecretKey", u.rtcSecretKey));
            return;
        }
        if (p.containsKey("sign") && !signed(p, u.rtcSecretKey, userId, h.getFirst("phone_id"))) {
            error(ex, "-1003", "sign error");
            return;
        }
        Device mine = owned(userId);
        switch (path) {
            case "v1/queue/join": {
                if (!waiting.contains(userId) && !granted.contains(userId)) {
                    if (waiting.isEmpty() && free() != null) {
                        granted.add(userId);
                    } else {
                        waiting.add(userId);
                    }
                    u.queueToken = "queue-" + UUID.randomUUID();
                }
                queue(ex, userId, u);
                return;
            }
            case "v1/queue/get":
                if (u.queueToken == null) {
                    error(ex, "-2001", "not in the queue");
                } else {
                    queue(ex, userId, u);
                }
                return;
            case "v1/queue/list":
                StandInServer.json(ex, new JSONObject().put("code", "1").put("data", waiting.size())
                        .put("result", new JSONArray(waiting)).toString());
                return;
            case "v1/queue/check_token":
                reply(ex, p.get("queueToken") != null && p.get("queueToken").equals(u.queueToken));
                return;
            case "v1/queue/quit":
            case "v1/queue/refuse":
                waiting.remove(userId);
                granted.remove(userId);
                u.queueToken = null;
                reply(ex, true);
                return;
            case "v1/device/autostream": {
                boolean queued = !waiting.isEmpty() || !granted.isEmpty();
                if (mine == null && queued && !(granted.contains(userId) && String.valueOf(u.queueToken).equals(p.get("queueToken")))) {
                    error(ex, "10008", "all devices are busy, please queue");
                    return;
                }
                Device d = mine != null ? mine : free();
                if (d == null) {
                    error(ex, "10008", "all devices are busy, please queue");
                    return;
                }
                granted.remove(userId);
                u.queueToken = null;
                d.owner = userId;
                Session s = launch(userId, u, d, mine != null, p.get("pkg"));
                if ("true".equals(p.get("async"))) {
                    String task = "task-" + (++serial);
                    tasks.put(task, s);
                    reply(ex, new JSONObject().put("taskId", task));
                } else {
                    reply(ex, s.data);
                }
                return;
            }
            case "v1/device/autostream_result": {
                Session s = tasks.get(p.get("taskId"));
                if (s == null) {
                    error(ex, "-1", "unknown task");
                } else if (s.resultPolls++ < unfinishedTaskPolls) {
                    error(ex, "15003", "task not finished");
                } else {
                    reply(ex, s.data);
                }
                return;
            }
            case "v1/device/state": {
                Session s = sessions.get(p.get("roomSession"));
                if (s == null) {
                    error(ex, "-1", "unknown room");
                    return;
                }
                if (s.statePolls++ >= 1) {
                    s.device.booted = true;
                }
                reply(ex, String.valueOf(s.device.booted));
                return;
            }
            case "v1/device/open_streaming": {
                Session s = sessions.get(p.get("roomSession"));
                if (s == null || !s.device.booted) {
                    error(ex, "-1", "the device is not ready");
                } else {
                    reply(ex, new JSONObject().put("roomSession", s.room).put("transportMode", p.get("transportMode")));
                }
                return;
            }
            case "v1/device/dec_optimization": {
                boolean ok = Integer.parseInt(p.getOrDefault("sdkInt", "0")) >= 26;
                reply(ex, new JSONObject().put("supported", ok).put("mediaType", ok ? "h265" : "h264"));
                return;
            }
            case "v1/profile/last_codec":
                reply(ex, new JSONObject().put("coding", u.codec));
                return;
            case "v1/profile/record_codec":
                u.codec = p.get("coding");
                reply(ex, true);
                return;
            case "v1/profile/get":
                reply(ex, new JSONObject().put("content", java.util.Objects.toString(profiles.get(p.get("category")), "")));
                return;
            case "v1/device/reboot":
            case "v1/client_token/root":
                if (mine == null) {
                    error(ex, "-1004", "no device for " + p.get("userPhoneId"));
                } else if (path.endsWith("root")) {
                    mine.root = "1".equals(p.get("status"));
                    reply(ex, new JSONObject().put("deviceId", mine.id).put("isRoot", mine.root));
                } else {
                    mine.booted = false;
                    mine.reboots++;
                    reply(ex, new JSONObject().put("deviceId", mine.id).put("status", "rebooting"));
                }
                return;
            case "v1/device/user_phone_ip":
                if (mine == null) {
                    error(ex, "-1004", "no device for " + p.get("userPhoneId"));
                } else {
                    reply(ex, new JSONObject().put("deviceId", mine.id).put("external", address(mine)));
                }
                return;
            case "v1/client_token/renewal":
                u.renewals++;
                reply(ex, true);
                return;
            case "v1/device/screenshot":
                reply(ex, new JSONObject().put("taskId", "shot-" + (++serial)).put("url", p.get("url")));
                return;
            case "v1/room/capture_screenshot":
            case "v1/room/screenshot_url": {
                Session s = sessionOf(p.get("roomPlayerSession"));
                if (s == null) {
                    error(ex, "-1", "unknown room player session");
                } else if (path.endsWith("capture_screenshot")) {
                    s.captureAsked = true;
                    reply(ex, true);
                } else {
                    reply(ex, new JSONObject().put("url", s.captureAsked ? server.url() + "/shots/" + s.room + ".jpg" : ""));
                }
                return;
            }
            case "v1/pool/device/list":
                reply(ex, devicesOf(userId));
                return;
            case "v1/pool/device/distribute": {
                Device d = free();
                if (d == null) {
                    error(ex, "-1005", "no free device");
                } else {
                    d.owner = userId;
                    d.expireTime = System.currentTimeMillis() + 3600_000L;
                    reply(ex, new JSONObject().put("deviceId", d.id).put("expireTime", d.expireTime));
                }
                return;
            }
            case "v1/pool/device/freeze":
            case "v1/pool/device/renewal":
            case "v1/pool/device/recycle": {
                Device d = byId(p.get("deviceId"));
                if (d == null || !userId.equals(d.owner)) {
                    error(ex, "-1004", "no such device of the user: " + p.get("deviceId"));
                } else if (path.endsWith("freeze")) {
                    d.frozen = true;
                    reply(ex, true);
                } else if (path.endsWith("renewal")) {
                    d.expireTime += Long.parseLong(p.getOrDefault("duration", "3600")) * 1000;
                    reply(ex, new JSONObject().put("deviceId", d.id).put("expireTime", d.expireTime));
                } else {
                    d.owner = null;
                    d.frozen = false;
                    reply(ex, true);
                }
                return;
            }
            case "v1/sdk/config_init":
                reply(ex, sdkConfig);
                return;
            case "v1/install/black_list":
                if (!String.valueOf(memberId).equals(p.get("fkMemberId"))) {
                    error(ex, "-1", "unknown member " + p.get("fkMemberId"));
                } else {
                    reply(ex, blackList(p.get("appGroupCode"), Integer.parseInt(p.getOrDefault("pageSize", "100"))));
                }
                return;
            case "v1/log/upload_url": {
                String key = "logs/" + userId + "/" + (++serial);
                logUploads.put(key, userId);
                reply(ex, new JSONObject().put("objectKey", key).put("url", server.url() + "/obs/" + key));
                return;
            }
            case "v1/log/record":
                if (!userId.equals(logUploads.get(p.get("objectKey")))) {
                    error(ex, "-1", "no log upload " + p.get("objectKey"));
                } else {
                    logRecords.add(p.get("objectKey"));
                    reply(ex, true);
                }
                return;
            case "v1/auth/temp_token":
                reply(ex, tempToken(userId));
                return;
            case "v1/announcement":
                announce(ex);
                return;
            case "v1/room/join":
            case "v1/room/right_grant":
            case "v1/room/right_refresh": {
                Session s = sessions.get(p.get("roomSession"));
                if (s == null) {
                    error(ex, "-1", "unknown room");
                } else if (path.endsWith("join")) {
                    String player = "player-" + UUID.randomUUID();
                    s.visitors.put(userId, player);
                    reply(ex, new JSONObject(s.data.toString()).put("roomPlayerSession", player).put("reconnectionFlag", 0));
                } else if (!userId.equals(s.userId) && !s.visitors.containsKey(userId)) {
                    error(ex, "-1", "not in the room");
                } else if (path.endsWith("refresh")) {
                    reply(ex, new JSONObject(s.rights));
                } else if (!userId.equals(s.userId) || !s.visitors.containsKey(p.get("visitorUid"))) {
                    error(ex, "-1", "only the room's player grants rights, to a visitor");
                } else {
                    s.rights.put(p.get("visitorUid"), p.get("rights"));
                    reply(ex, true);
                }
                return;
            }
            default:
                if (path.startsWith("v1/share/")) {
                    share(ex, path.substring("v1/share/".length()), userId, mine, p);
                    return;
                }
                if (path.startsWith("v1/config/")) {
                    Map<String, String> cfg = memberConfig.get(path.substring("v1/config/".length()));
                    JSONArray data = new JSONArray();
                    if (cfg != null) {
                        for (Map.Entry<String, String> e : cfg.entrySet()) {
                            data.put(new JSONObject().put("code", e.getKey()).put("value", e.getValue()));
                        }
                    }
                    StandInServer.json(ex, new JSONObject().put("code", "1").put("data", cfg == null ? JSONObject.NULL : data).toString());
                    return;
                }
                StandInServer.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private Session launch(String userId, User u, Device d, boolean reconnect, String pkg) throws Exception {
        Session s = new Session();
        s.room = "room-" + (++serial);
        s.player = "player-" + UUID.randomUUID();
        s.userId = userId;
        s.device = d;
        sessions.put(s.room, s);
        JSONArray portmaps = new JSONArray();
        String[] isps = {"CMCC", "CUCC", "CTCC"};
        for (int i = 0; i < isps.length; i++) {
            portmaps.put(new JSONObject().put("isp", isps[i]).put("publicIp", d.address)
                    .put("ports", new JSONArray().put(new JSONObject().put("publicPort", d.aport + 2 * i + 1))
                            .put(new JSONObject().put("publicPort", d.aport + 2 * i + 2))));
        }
        s.data = new JSONObject().put("jobStatus", d.booted ? 0 : 1).put("roomSession", s.room)
                .put("roomPlayerSession", s.player).put("reconnectionFlag", reconnect ? 1 : 0).put("memberId", memberId)
                .put("deviceId", d.id).put("buildDevice", "cloud-" + d.id).put("pkg", pkg)
                .put("external", address(d)).put("internal", new JSONObject().put("address", d.address)
                        .put("aport", d.aport + 7).put("atype", 0))
                .put("accessInfos", portmaps.toString()).put("maxTrialTime", 3600);
        return s;
    }

    private JSONArray devicesOf(String userId) throws Exception {
        JSONArray list = new JSONArray();
        for (Device d : devices) {
            if (userId.equals(d.owner)) {
                list.put(new JSONObject().put("deviceId", d.id).put("frozen", d.frozen).put("expireTime", d.expireTime));
            }
        }
        return list;
    }

    private JSONArray blackList(String group, int size) {
        List<String> all = installBlackList.getOrDefault(group, Collections.emptyList());
        return new JSONArray(all.subList(0, Math.min(size, all.size())));
    }

    private JSONObject tempToken(String userId) throws Exception {
        User u = user(userId);
        u.tempToken = "temp-" + UUID.randomUUID();
        return new JSONObject().put("userId", userId).put("token", u.tempToken).put("expireTime", System.currentTimeMillis() + 600_000L);
    }

    private void announce(HttpExchange ex) throws Exception {
        if (announcement != null && announcementBlockCode != null) {
            error(ex, announcementBlockCode, announcement.optString("content"));
        } else {
            reply(ex, announcement == null ? new JSONObject() : announcement);
        }
    }

    /** The share APIs (SQC path or CPC name): an owner shares its device with a user, who may stream it. */
    private void share(HttpExchange ex, String api, String userId, Device mine, Map<String, String> p) throws Exception {
        JSONObject share = null;
        for (JSONObject s : shares) {
            if (s.getString("shareId").equals(p.get("shareId")) && (userId.equals(s.opt("userId")) || userId.equals(s.opt("shareUserId")))) {
                share = s;
            }
        }
        switch (api) {
            case "create":
            case "create_share":
                if (mine == null) {
                    error(ex, "-1004", "the user has no cloud phone");
                } else {
                    shares.add(share = new JSONObject().put("shareId", "share-" + (++serial)).put("deviceId", mine.id)
                            .put("userId", userId).put("shareUserId", p.get("shareUserId")));
                    reply(ex, share);
                }
                return;
            case "sharing_list":
            case "get_sharing_list":
                reply(ex, shares(s -> userId.equals(s.opt("userId")), null));
                return;
            case "devices_sharing_list":
            case "get_devices_sharing_list":
                reply(ex, shares(s -> userId.equals(s.opt("userId")) && s.opt("deviceId").equals(p.get("deviceId")), null));
                return;
            case "sharing_devices":
            case "get_sharing_devices":
                reply(ex, shares(s -> userId.equals(s.opt("userId")), "deviceId"));
                return;
            case "shared_devices":
            case "get_sheared_devices":
                reply(ex, shares(s -> userId.equals(s.opt("shareUserId")), "deviceId"));
                return;
            case "finish":
            case "finish_share":
            case "check_reconnect":
            case "share_devices_check_reconnect":
            case "open_stream":
            case "sheared_device_openstream":
                break;
            default:
                StandInServer.send(ex, 404, "text/plain", new byte[0]);
                return;
        }
        if (share == null) {
            error(ex, "-1", "no share " + p.get("shareId") + " of the user");
        } else if (api.startsWith("finish")) {
            shares.remove(share);
            reply(ex, true);
        } else if (api.contains("reconnect")) {
            boolean streaming = false;
            for (Session s : sessions.values()) {
                streaming |= s.userId.equals(userId) && s.device.id.equals(share.opt("deviceId"));
            }
            reply(ex, streaming);
        } else {
            reply(ex, launch(userId, user(userId), byId(share.getString("deviceId")), false, p.get("pkg")).data);
        }
    }

    /** The shares that match, or that field of them once each. */
    private JSONArray shares(java.util.function.Predicate<JSONObject> match, String field) throws Exception {
        java.util.Set<Object> found = new java.util.LinkedHashSet<>();
        for (JSONObject s : shares) {
            if (match.test(s)) {
                found.add(field == null ? s : s.get(field));
            }
        }
        return new JSONArray(found);
    }

    private static JSONObject address(Device d) throws Exception {
        return new JSONObject().put("address", d.address).put("aport", d.aport).put("atype", 1);
    }

    private void queue(HttpExchange ex, String userId, User u) throws Exception {
        int index;
        if (granted.contains(userId)) {
            index = 0;
        } else if (waiting.indexOf(userId) == 0 && free() != null) {
            waiting.remove(userId);
            granted.add(userId);
            index = 0;
        } else {
            index = waiting.indexOf(userId) + 1;
        }
        reply(ex, new JSONObject().put("queueIndex", index).put("queueToken", u.queueToken).put("optimalType", "normal"));
    }

    private Device owned(String userId) {
        for (Device d : devices) {
            if (userId.equals(d.owner)) {
                return d;
            }
        }
        return null;
    }

    private Device free() {
        for (Device d : devices) {
            if (d.owner == null) {
                return d;
            }
        }
        return null;
    }

    private Device byId(String id) {
        for (Device d : devices) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    private Session sessionOf(String player) {
        for (Session s : sessions.values()) {
            if (s.player.equals(player)) {
                return s;
            }
        }
        return null;
    }

    /** The sign is the MD5 of the sorted url-encoded values, then the ids (one of the client's two forms) and the key. */
    private static boolean signed(Map<String, String> p, String secret, String userId, String phoneId) {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("sign")) {
                values.add(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
        }
        Collections.sort(values);
        String joined = String.join("&", values);
        String sign = p.get("sign");
        return sign.equalsIgnoreCase(CorePaths.md5(joined + "&" + secret))
                || sign.equalsIgnoreCase(CorePaths.md5(joined + "&" + userId + "&" + phoneId + "&" + secret));
    }

    private static void reply(HttpExchange ex, Object data) throws Exception {
        StandInServer.json(ex, new JSONObject().put("code", "1").put("message", "success").put("data", data).toString());
    }

    private static void error(HttpExchange ex, String code, String message) throws Exception {
        StandInServer.json(ex, new JSONObject().put("code", code).put("message", message).toString());
    }

    // ---- CPC REST API: /cpc_<env>/sc/cp/{clientapi/cp/v1,openapi/v1}/... ----

    private synchronized void cpc(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        if ("HEAD".equals(ex.getRequestMethod())) {
            StandInServer.send(ex, path.endsWith("/user/device/checkIsMaintenance") ? 200 : 404, "application/json", new byte[0]);
            return;
        }
        String body = StandInServer.body(ex);
        Headers h = ex.getRequestHeaders();
        String appKey = h.getFirst("X-App-Key");
        if (cpcAppKey == null || !cpcAppKey.equals(appKey) || !hmac(cpcAppSecret, appKey + "\n" + h.getFirst("X-Timestamp")
                + "\n" + h.getFirst("X-Nonce") + "\n" + body).equals(h.getFirst("X-Sign"))) {
            StandInServer.send(ex, 401, "text/plain", "bad app signature".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject p = new JSONObject(body);
        String userId = h.getFirst("X-User-Id");
        User u = user(userId);
        Device mine = owned(userId);
        String api = path.substring(path.indexOf("/sc/cp/") + "/sc/cp/".length());
        switch (api) {
            case "clientapi/cp/v1/user/device/root":
            case "clientapi/cp/v1/user/device/reboot":
            case "clientapi/cp/v1/user/device/screenshot":
            case "clientapi/cp/v1/user/phone/info":
            case "clientapi/cp/v1/user/phone/ip":
                if (mine == null) {
                    error(ex, "5021404", "the user has no cloud phone");
                } else if (api.endsWith("ip")) {
                    reply(ex, new JSONObject().put("deviceId", mine.id).put("external", address(mine)));
                } else if (api.endsWith("screenshot")) {
                    reply(ex, new JSONObject().put("taskId", "shot-" + (++serial)).put("deviceId", mine.id)
                            .put("url", p.optString("screenshot_callback_url")));
                } else if (api.endsWith("root")) {
                    mine.root = p.optBoolean("isRoot");
                    reply(ex, new JSONObject().put("deviceId", mine.id).put("isRoot", mine.root));
                } else if (api.endsWith("reboot")) {
                    mine.booted = false;
                    mine.reboots++;
                    reply(ex, new JSONObject().put("deviceId", mine.id).put("status", "rebooting"));
                } else {
                    reply(ex, new JSONObject().put("deviceId", mine.id).put("instanceId", "instance-" + mine.id)
                            .put("bindStatus", 1).put("guajiModeStatus", 0).put("startFlowBizType", 0)
                            .put("startFlowPkg", "").put("shareStatus", 0));
                }
                return;
            case "clientapi/cp/v1/user/phone/classify":
                reply(ex, u.classify);
                return;
            case "clientapi/cp/v1/user/phone/classify/switch":
                u.classify = p.optInt("classify");
                reply(ex, u.classify);
                return;
            case "clientapi/cp/v1/system/announcement":
                announce(ex);
                return;
            case "clientapi/cp/v1/user/install/blacklist":
                reply(ex, blackList(p.optString("clientGroupCode"), p.optInt("pageSize", 100)));
                return;
            case "openapi/v1/auth/tempToken":
                reply(ex, tempToken(p.optString("userId", userId)));
                return;
            case "openapi/v1/device/list":
                reply(ex, devicesOf(p.optString("userId", userId)));
                return;
            case "clientapi/cp/v1/user/token/renewal":
                u.renewals++;
                reply(ex, new JSONObject().put("token", "cpc-" + UUID.randomUUID()).put("userId", userId));
                return;
            case "clientapi/cp/v1/sdk/config":
                reply(ex, sdkConfig);
                return;
            case "openapi/v1/user/register":
            case "openapi/v1/user/byPhone": {
                String phone = p.optString("phoneNumber");
                String found = null;
                for (Map.Entry<String, User> e : users.entrySet()) {
                    if (phone.equals(e.getValue().phone)) {
                        found = e.getKey();
                    }
                }
                if (found == null && api.endsWith("register")) {
                    found = "user-" + (++serial);
                    user(found).phone = phone;
                }
                if (found == null) {
                    error(ex, "-1", "no user with phone number " + phone);
                } else {
                    reply(ex, new JSONObject().put("userId", found));
                }
                return;
            }
            case "openapi/v1/sdk/fixVersion/latest":
                ex.setStreams(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), null);
                server.area(HotFixPaths.class).latest(ex);
                return;
            case "openapi/v1/sdk/fixVersion/report":
                installReports.add(p);
                reply(ex, true);
                return;
            case "openapi/v1/domain/worker":
                reply(ex, new JSONObject().put("userId", p.optString("userId")).put("domainInfoList",
                        new JSONArray().put(new JSONObject().put("endpointDomain", server.url() + "/cpc_worker"))));
                return;
            default:
                if (api.startsWith("clientapi/cp/v1/share/")) {
                    Map<String, String> params = new HashMap<>();
                    for (java.util.Iterator<String> k = p.keys(); k.hasNext(); ) {
                        String key = k.next();
                        params.put(key, p.optString(key));
                    }
                    share(ex, api.substring("clientapi/cp/v1/share/".length()), userId, mine, params);
                    return;
                }
                StandInServer.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- a cloud phone's upload server: wss://<address>/setup/lfts ----

    /** Space of the phone's upload area, bytes. */
    public volatile long uploadCapacity = 1L << 30;
    /** Files the phone holds, by the name it stored them under. */
    public final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<>();
    public final List<String> installed = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Extend messages the SDK sent to the cloud app. */
    public final List<JSONObject> extendMessages = new java.util.concurrent.CopyOnWriteArrayList<>();
    private java.net.ServerSocket uploadSocket;
    private java.security.KeyStore uploadCertificate;

    /** host:port of the upload server, started on first use with a certificate made for it. */
    public synchronized String uploadAddress() throws Exception {
        if (uploadSocket == null) {
            java.io.File file = java.io.File.createTempFile("standin-phone", ".p12");
            file.delete();
            char[] pass = "standin".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "phone",
                    "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", "standin").redirectErrorStream(true).start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException(new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                keys.load(in, pass);
            }
            file.delete();
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            uploadCertificate = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
            uploadCertificate.load(null, null);
            uploadCertificate.setCertificateEntry("phone", keys.getCertificate("phone"));
            uploadSocket = tls.getServerSocketFactory().createServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
            daemon(() -> {
                while (!uploadSocket.isClosed()) {
                    java.net.Socket socket = uploadSocket.accept();
                    daemon(() -> upload(socket));
                }
            });
        }
        return "127.0.0.1:" + uploadSocket.getLocalPort();
    }

    /** The upload server's certificate as a trust store: what the engine's key store holds for a phone. */
    public java.security.KeyStore uploadCertificate() {
        return uploadCertificate;
    }

    private static void daemon(Work work) {
        Thread t = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // the peer went away
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void upload(java.net.Socket socket) throws Exception {
        try (socket) {
            java.io.InputStream in = new java.io.BufferedInputStream(socket.getInputStream());
            java.io.OutputStream out = socket.getOutputStream();
            java.net.URI uri = java.net.URI.create(line(in).split(" ")[1]);
            String key = null;
            for (String h; !(h = line(in)).isEmpty(); ) {
                if (h.toLowerCase().startsWith("sec-websocket-key:")) {
                    key = h.substring(h.indexOf(':') + 1).trim();
                }
            }
            Map<String, String> q = StandInServer.form(uri.getRawQuery());
            if (!"/setup/lfts".equals(uri.getPath()) || key == null
                    || !sha256(q.get("t") + "&" + q.get("token") + "&YOUR_SIGN_SALT").equals(q.get("sign"))) {
                out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String accept = java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
            // Only the presence of Sec-WebSocket-Key is checked before the switch. The request's
            // method and its Upgrade, Connection and Sec-WebSocket-Version headers are not read,
            // though the WebSocket protocol requires a GET carrying Upgrade: websocket and version
            // 13 before a server may switch.
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            Map<String, java.io.ByteArrayOutputStream> parts = new HashMap<>();
            Map<String, String> names = new HashMap<>();
            Map<String, Long> sizes = new HashMap<>();
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b1 < 0) {
                    return;
                }
                int len = b1 & 0x7f;
                if (len >= 126) {
                    len = 0;
                    for (int i = (b1 & 0x7f) == 126 ? 2 : 8; i > 0; i--) {
                        len = len << 8 | in.read();
                    }
                }
                // A client frame without the mask bit is read exactly as sent. The WebSocket
                // protocol instead has a server close the connection on any unmasked client frame.
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : new byte[4], data = in.readNBytes(len);
                for (int i = 0; i < data.length; i++) {
                    data[i] ^= mask[i & 3];
                }
                // Only opcodes 8, 1 and 2 are acted on, and the FIN bit is never read. So a ping
                // (9) gets no pong here, unlike the WebSocket protocol, which has the server
                // answer each ping. Continuation frames (0) of a fragmented message are dropped,
                // so such a message is handled from its first frame alone.
                int op = b0 & 0x0f;
                if (op == 8) {
                    frame(out, 8, data);
                    return;
                } else if (op == 1) {
                    JSONObject m = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    switch (m.optString("action")) {
                        case "queryStorage":
                            frame(out, 1, new JSONObject().put("action", "queryStorage").put("pkgName", m.optString("pkgName"))
                                    .put("data", new JSONObject().put("total_storage", uploadCapacity).put("avail_storage", uploadCapacity - used()))
                                    .toString().getBytes(StandardCharsets.UTF_8));
                            break;
                        case "deleteFile":
                            uploads.remove(m.optString("filename"));
                            break;
                        case "extend_message":
                            extendMessages.add(m);
                            break;
                        default:
                    }
                } else if (op == 2) {
                    java.nio.ByteBuffer p = java.nio.ByteBuffer.wrap(data);
                    short type = p.getShort();
                    byte[] idBytes = new byte[p.getShort()];
                    p.get(idBytes);
                    String id = new String(idBytes, StandardCharsets.UTF_8);
                    if (type == 0x4c01) {
                        sizes.put(id, p.getLong());
                        byte[] name = new byte[p.getShort()];
                        p.get(name);
                        names.put(id, new String(name, StandardCharsets.UTF_8));
                        parts.put(id, new java.io.ByteArrayOutputStream());
                    } else if (type == 0x4c02 && parts.containsKey(id)) {
                        parts.get(id).write(data, p.position(), p.remaining());
                    } else if (type == 0x4c03 && parts.containsKey(id)) {
                        received(out, id, names.remove(id), sizes.remove(id), parts.remove(id).toByteArray());
                    }
                }
            }
        }
    }

    /** A whole file: stored if it fits, then an APK is installed when it is one. */
    private void received(java.io.OutputStream out, String id, String name, long size, byte[] file) throws Exception {
        if (file.length != size) {
            lfts(out, 0x4c12, id, "size " + file.length + " of " + size);
            return;
        }
        if (used() + file.length > uploadCapacity) {
            lfts(out, 0x4c12, id, "write " + name + ": No space left on device (ENOSPC)");
            return;
        }
        String fid;
        synchronized (this) {
            fid = (++serial) + "_" + name;
        }
        uploads.put(fid, file);
        lfts(out, 0x4c11, id, fid);
        // Any zip with at least one entry counts as an installed APK, and its package name is the
        // file name less ".apk". Android's installer needs a parsable AndroidManifest.xml and
        // takes the package name from it. A file that is not a zip gets Android's
        // INSTALL_PARSE_FAILED_NOT_APK wording in stderr.
        if (name.endsWith(".apk")) {
            String pkg = name.substring(0, name.length() - 4);
            boolean apk;
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(file))) {
                apk = zip.getNextEntry() != null;
            }
            if (apk) {
                installed.add(pkg);
            }
            frame(out, 1, new JSONObject().put("action", "installApk").put("pkgName", pkg).put("filename", fid)
                    .put("result", apk ? "success" : "fail").put("stdout", apk ? "Success" : "")
                    .put("stderr", apk ? "" : "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse /data/local/tmp/" + fid + "]")
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private long used() {
        long used = 0;
        for (byte[] f : uploads.values()) {
            used += f.length;
        }
        return used;
    }

    private static void lfts(java.io.OutputStream out, int type, String id, String text) throws Exception {
        byte[] i = id.getBytes(StandardCharsets.UTF_8), t = text.getBytes(StandardCharsets.UTF_8);
        frame(out, 2, java.nio.ByteBuffer.allocate(4 + i.length + t.length).putShort((short) type).putShort((short) i.length).put(i).put(t).array());
    }

    /** A server frame: final and unmasked. */
    private static void frame(java.io.OutputStream out, int op, byte[] data) throws Exception {
        java.io.ByteArrayOutputStream f = new java.io.ByteArrayOutputStream();
        f.write(0x80 | op);
        if (data.length < 126) {
            f.write(data.length);
        } else {
            f.write(126);
            f.write(data.length >> 8);
            f.write(data.length);
        }
        f.write(data);
        out.write(f.toByteArray());
        out.flush();
    }

    private static String line(java.io.InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n' && c >= 0; ) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
