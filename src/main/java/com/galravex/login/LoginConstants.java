package com.galravex.login;

/**
 * The login module's state and fixed answers. Java statics, so that Kotlin reads isLogin and calls
 * setLogin on the same flag.
 */
public final class LoginConstants {
    /** 1: the server's policy grants the app login (set by LoginModuleService.loginModuleInit). */
    public static int USE_LOGIN = 0;

    /**
     * A plain static that is not volatile: threads other than the writer may see a stale value.
     */
    public static boolean isLogin = false;

    /** loginDefeat code and message of a login call with a channel other than the one init was given. */
    public static final int LOGIN_PARAMS_ERROR_CODE = 10001;
    /**
     * Paired with LOGIN_PARAMS_ERROR_CODE; the game receives both through loginDefeat.
     */
    public static final String LOGIN_PARAMS_ERROR_MSG = "登录参数错误：渠道号与初始化不一致";

    private LoginConstants() {
    }

    public static void setLogin(boolean login) {
        isLogin = login;
    }
}
