// Stand-in for the SDK backend's account API (the login module's requests, AccountRequest paths):
// it keeps the accounts registered through it, their sessions (X-Token), phone codes and one-time
// password tokens, and answers each request from that state. A "sent" phone code is kept where a
// run can read it back (code(mobile)), as the player would read the SMS.
package standin;

import com.google.gson.Gson;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class AccountPaths implements StandInServer.Paths {

    /** One account as the server keeps it. */
    public static final class User {
        public final String uid;
        public final String account;
        String password;
        public String mobile = "";
        public String realName = "";
        /** 0: not checked; 1: minor; 2: adult. */
        public int ageStatus;
        /** 1: deletion pending. */
        public int cancel;
        public String gameId = "";
        boolean loggedInBefore;

        User(String uid, String account, String password) {
            this.uid = uid;
            this.account = account;
            this.password = password;
        }

        public boolean hasPassword(String p) {
            return password.equals(p);
        }
    }

    /** A refused request: the business code and message the SDK shows. */
    private static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private interface Action {
        Object run(Map<String, String> form, User session);
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, User> tmpTokens = new HashMap<>();
    private int nextUid = 100001;
    /** The game's policy: players must bind a phone (LoginBean.bind_phone). */
    public volatile boolean bindPhoneRequired;

    @Override
    public void register(StandInServer server) {
        path(server, "/api/v1/user/register", false, (f, s) -> {
            checkNew(f.get("account"), f.get("password"));
            if (users.containsKey(f.get("account"))) throw new Refused(20003, "账号已存在");
            User u = addUser(f.get("account"), f.get("password"));
            return login(u, true);
        });
        path(server, "/api/v1/user/login", false, (f, s) -> {
            User u = users.get(f.get("account"));
            if (u == null) throw new Refused(20001, "用户不存在");
            if (!u.hasPassword(f.get("password"))) throw new Refused(20002, "密码错误");
            return login(u, false);
        });
        path(server, "/api/v1/user/token", true, (f, s) -> {
            sessions.values().remove(s);
            return login(s, false);
        });
        path(server, "/api/v1/user/game", true, (f, s) -> {
            if (!s.uid.equals(f.get("user_id"))) throw new Refused(20011, "用户与登录状态不一致");
            s.gameId = f.get("game_id");
            return null;
        });
        path(server, "/api/v1/user/realname", true, (f, s) -> {
            String name = f.getOrDefault("real_name", "");
            if (name.length() < 2) throw new Refused(20041, "请输入真实姓名");
            int age = age(f.getOrDefault("id_card", ""));
            s.realName = name;
            s.ageStatus = age >= 18 ? 2 : 1;
            return map("ageStatus", s.ageStatus);
        });
        path(server, "/api/v1/user/mobile", false, (f, s) -> {
            User u = users.get(f.get("account"));
            if (u == null) throw new Refused(20001, "用户不存在");
            if (u.mobile.isEmpty()) throw new Refused(20031, "当前账户未绑定手机号，请联系客服");
            return map("uid", u.uid, "username", u.account, "mobile", u.mobile.substring(0, 3) + "****" + u.mobile.substring(7));
        });
        path(server, "/api/v1/user/sms", false, (f, s) -> {
            String mobile = f.containsKey("user_id") ? byUid(f.get("user_id")).mobile : f.getOrDefault("mobile", "");
            if (!mobile.matches("1\\d{10}")) throw new Refused(20021, "手机号格式错误");
            codes.put(mobile, String.format("%06d", random.nextInt(1_000_000)));
            return null;
        });
        path(server, "/api/v1/user/verify", false, (f, s) -> {
            User u = byUid(f.get("user_id"));
            useCode(u.mobile, f.get("code"));
            String tmp = UUID.randomUUID().toString();
            tmpTokens.put(tmp, u);
            return map("tmp_token", tmp);
        });
        path(server, "/api/v1/user/bind", true, (f, s) -> {
            String mobile = f.getOrDefault("mobile", "");
            useCode(mobile, f.get("code"));
            s.mobile = mobile;
            return map("mobile", mobile);
        });
        path(server, "/api/v1/user/password", false, (f, s) -> {
            User u = tmpTokens.get(f.get("tmp_token"));
            if (u == null) throw new Refused(20050, "授权已失效，请重新验证");
            checkNew(u.account, f.get("password"));
            tmpTokens.remove(f.get("tmp_token"));
            u.password = f.get("password");
            sessions.values().removeIf(x -> x == u);
            return map("username", u.account);
        });
        path(server, "/api/v1/user/logoff", true, (f, s) -> {
            s.cancel = "1".equals(f.get("revoke")) ? 0 : 1;
            return null;
        });
    }

    /** The operator's (or an earlier run's) account. */
    public synchronized User addUser(String account, String password) {
        User u = new User(String.valueOf(nextUid++), account, password);
        users.put(account, u);
        return u;
    }

    public synchronized User user(String account) {
        return users.get(account);
    }

    /** The last phone code sent to that mobile. */
    public synchronized String code(String mobile) {
        return codes.get(mobile);
    }

    private void path(StandInServer server, String path, boolean needsSession, Action action) {
        server.handle(path, exchange -> {
            Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
            Map<String, Object> answer = new LinkedHashMap<>();
            synchronized (this) {
                try {
                    User session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
                    if (needsSession && session == null) throw new Refused(20010, "登录已失效，请重新登录");
                    answer.put("data", action.run(form, session));
                    answer.put("code", 200);
                    answer.put("msg", "ok");
                } catch (Refused r) {
                    answer.put("code", r.code);
                    answer.put("msg", r.getMessage());
                }
            }
            StandInServer.json(exchange, gson.toJson(answer));
        });
    }

    private Map<String, Object> login(User u, boolean registered) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u);
        Map<String, Object> m = map("uid", u.uid, "username", u.account, "token", token, "isReigster", registered ? 1 : 0,
                "is_first_login", !u.loggedInBefore, "user_cancel", u.cancel, "bind_phone", bindPhoneRequired ? 1 : 0,
                "mobile", u.mobile, "ageStatus", u.ageStatus);
        u.loggedInBefore = true;
        return m;
    }

    private User byUid(String uid) {
        for (User u : users.values()) {
            if (u.uid.equals(uid)) return u;
        }
        throw new Refused(20001, "用户不存在");
    }

    private static void checkNew(String account, String password) {
        if (account == null || !account.matches("[A-Za-z0-9_]{4,20}")) throw new Refused(20004, "账号须为4-20位字母、数字或下划线");
        if (password == null || password.length() < 6) throw new Refused(20005, "密码至少6位");
    }

    private void useCode(String mobile, String code) {
        if (code == null || !code.equals(codes.get(mobile))) throw new Refused(20020, "验证码错误");
        codes.remove(mobile);
    }

    /** The age of the holder of an 18-digit ID card number (birth date and check digit checked). */
    private static int age(String id) {
        String weights = "7 9 10 5 8 4 2 1 6 3 7 9 10 5 8 4 2";
        if (!id.matches("\\d{17}[\\dXx]")) throw new Refused(20040, "身份证号无效");
        int sum = 0;
        String[] w = weights.split(" ");
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * Integer.parseInt(w[i]);
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) throw new Refused(20040, "身份证号无效");
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return Period.between(birth, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            throw new Refused(20040, "身份证号无效");
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
