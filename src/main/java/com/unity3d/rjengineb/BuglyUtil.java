/*
 * Static wrapper around the Bugly crash-report SDK. initBugly sets up a strategy whose crash
 * callbacks attach a formatted crash summary and a fixed extra-data payload, then starts reporting
 * and sets isInit. setUserID, postException and addSceneData only log unless that setup succeeded,
 * so initBugly must run first. postException and addSceneData parse a JSON string given by the
 * caller. Every method catches exceptions and prints the stack trace instead of throwing.
 */
package com.unity3d.rjengineb;

import android.content.Context;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BuglyUtil {

    /**
     * App id passed to initCrashReport. It is public and mutable, so it must be set before
     * initBugly.
     */
    public static String buglyAppID = "YOUR_BUGLY_APP_ID";

    /**
     * Set only after initCrashReport returns without throwing.
     */
    private static boolean isInit = false;

    public static void initBugly(Context context) {
        try {
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
            strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
                @Override
                public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                    LinkedHashMap<String, String> extMap = new LinkedHashMap<>();
                    // Puts each frame that starts with "#" on its own line, e.g. "#00 pc ... #01
                    // pc ..." becomes two lines.
                    errorStack = errorStack.replaceAll("#", "\n#");
                    String crashInfo = "\ncrashType:" + crashType + ",\nerrorType:" + errorType + ",\nerrorMessage:" + errorMessage + ",\nerrorStack: \nnative:\n" + errorStack;
                    if (crashType == 2) {
                        crashInfo += "\nlua:";
                    }

                    // The whole summary goes under a single key in the map returned to the SDK for
                    // the crash report.
                    extMap.put("OK", "LeiJun: R U OK: " + crashInfo);
                    android.util.Log.d("OK", "onCrashHandleStart come in:" + crashInfo.length() + "," + crashInfo);
                    return extMap;
                }


                @Override

                public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                    android.util.Log.d("OK", "onCrashHandleStart2GetExtraDatas come in");

                    try {

                        // Fixed payload; if encoding throws, null is returned instead.
                        return "Extra data.".getBytes("UTF-8");

                    } catch (Exception e) {

                        return null;

                    }

                }

            });
            // The third argument turns on the SDK's debug mode.
            CrashReport.initCrashReport(context, buglyAppID, true, strategy);
            isInit = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setUserID(String userType) {
        try {
            if (isInit) {
                CrashReport.setUserId(userType);

            } else {
                android.util.Log.d("TAG", "setUserID: Bugly未初始化");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报Unity报错信息
     */
    public static void postException(String logstr) {
        try {

            if (isInit) {

                android.util.Log.d("TAG", "postException: 自定义上报");
                HashMap<String, String> map = new HashMap<>();
                // logstr must be a JSON object; a parse failure is caught below. Missing fields
                // become empty strings through optString.
                JSONObject jsonObject = new JSONObject(logstr);
                String game = jsonObject.optString("game");
                String trace = jsonObject.optString("trace");
                String msgStr = jsonObject.optString("msgStr");
                int type = 4;
                // The extra-data map is always empty here.
                CrashReport.postException(
                        type, // 错误的类型
                        "UnityError", // 崩溃和异常的名字
                        msgStr, // 返回当前发生错误的trace或描述,
                        trace, // 发生异常的堆栈信息
                        map); // 额外的上报给开发者的信息

            } else {
                android.util.Log.d("TAG", "postException: Bugly未初始化");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addSceneData(Context context, String logstr) {
        try {

            if (isInit) {
                // Expects an object such as {"key":"scene","value":"battle"}; missing fields
                // become empty strings.
                JSONObject jsonObject = new JSONObject(logstr);
                String key = jsonObject.optString("key");
                String value = jsonObject.optString("value");

                // Stored as user data attached to later crash reports.
                CrashReport.putUserData(context, key, value);
            } else {
                android.util.Log.d("TAG", "addSceneData: Bugly未初始化");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
