package com.sq.sdk.cloudgame;

public class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
