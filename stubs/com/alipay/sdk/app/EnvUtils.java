// Stand-in for the Alipay SDK's environment switch (outside code that can't be had here): keeps
// the environment that payments would run against.
package com.alipay.sdk.app;

public final class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    private EnvUtils() {
    }

    public static void setEnv(EnvEnum value) {
        env = value;
    }

    public static boolean isSandBox() {
        return env == EnvEnum.SANDBOX;
    }
}
