/*
 * Turns a JSON fix description into a FixInfo and keeps accepted ones in a map keyed by model
 * name. JSON text comes from an asset (loadFixInfoFromAssets) or a file path
 * (loadFixInfoFromPath), and both hand it to parseFixInfo, which returns null instead of throwing
 * on any bad input. Callers store results with putFixInfo and later query them with getFixInfo,
 * getFixInfos or hasFix. The map and lock fields are public, so other code can also reach the map
 * directly.
 */
package com.sq.sdkhotfix.handler;

import android.content.res.Resources;
import android.text.TextUtils;

import com.sq.base.pub.HotFixUtils;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.consts.HotFixConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one parsed FixInfo per model name. putFixInfo, hasFix and getFixInfos take the lock,
 * while getFixInfo does not.
 */
public class FixInfoManager {
    /**
     * Monitor guarding fixInfoMap; HashMap gives no thread safety of its own, so any access that
     * must be consistent across threads has to hold it.
     */
    public final Object lock = new Object();
    /**
     * Keyed by whatever name the caller passes to putFixInfo; nothing here checks that it matches
     * the FixInfo's own sdkModelName. Null values can be stored, and getFixInfos and hasFix skip
     * them.
     */
    public final Map<String, FixInfo> fixInfoMap = new HashMap<>();

    /**
     * Returns null for empty text, for JSON that fails to parse or for a missing required field,
     * and logs why; every exception ends in the outer catch, so it never throws.
     */
    public final FixInfo parseFixInfo(String jsonStr) {
        try {
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }
            JSONObject json = new JSONObject(jsonStr);
            String sdkModelName = json.optString("sdkModelName", "");
            String sdkVersion = json.optString("sdkVersion", "");
            // Absent numeric fields default to 0, which passes the later < 0 check, so a config
            // with no version codes is still accepted; only an explicit negative value is
            // rejected.
            int sdkVersionCode = json.optInt("sdkVersionCode", 0);
            String sdkFixVersion = json.optString("sdkFixVersion", "");
            int sdkFixVersionCode = json.optInt("sdkFixVersionCode", 0);
            JSONArray jsonFixJniLibs = json.optJSONArray("sdkFixJniLibs");
            // An absent array yields a zero-length array rather than null, so FixInfo consumers
            // can iterate without null checks.
            String[] sdkFixJniLibs = new String[0];
            if (jsonFixJniLibs != null) {
                sdkFixJniLibs = new String[jsonFixJniLibs.length()];
                for (int i = 0; i < jsonFixJniLibs.length(); i++) {
                    // If reading an element throws, the error is logged and that slot is left
                    // null; the array keeps its full length and the loop goes on.
                    try {
                        sdkFixJniLibs[i] = jsonFixJniLibs.getString(i);
                    } catch (Exception e) {
                        HotFixUtils.logError("FixInfo init " + e.getMessage());
                    }
                }
            }
            // The jar and skin names fall back to HotFixConstants defaults only when the key is
            // absent; an explicitly empty string still fails validation below.
            String sdkFixJar = json.optString("sdkFixJar", HotFixConstants.PATCH_DEX_JAR);
            JSONArray jsonSkinActivityList = json.optJSONArray("sdkSkinActivityList");
            String[] sdkSkinActivityList = new String[0];
            if (jsonSkinActivityList != null) {
                sdkSkinActivityList = new String[jsonSkinActivityList.length()];
                for (int i = 0; i < jsonSkinActivityList.length(); i++) {
                    try {
                        sdkSkinActivityList[i] = jsonSkinActivityList.getString(i);
                    } catch (Exception e) {
                        HotFixUtils.logError("FixInfo init " + e.getMessage());
                    }
                }
            }
            String sdkFixSkin = json.optString("sdkFixSkin", HotFixConstants.SKIN_NAME);
            String hotFixSign = json.optString("hotFixSign", "");
            String hotFixSignClassPath = json.optString("hotFixSignClassPath", "");
            JSONArray jsonSdkPackageList = json.optJSONArray("sdkPackageList");
            String[] sdkPackageList = new String[0];
            if (jsonSdkPackageList != null) {
                sdkPackageList = new String[jsonSdkPackageList.length()];
                for (int i = 0; i < jsonSdkPackageList.length(); i++) {
                    try {
                        sdkPackageList[i] = jsonSdkPackageList.getString(i);
                    } catch (Exception e) {
                        HotFixUtils.logError("FixInfo init " + e.getMessage());
                    }
                }
            }
            // When true, sdkPackageList becomes required, and an empty list rejects the whole
            // config.
            boolean checkHotFixErrorClean = json.optBoolean("checkHotFixErrorClean", false);
            HotFixUtils.logDebug("FixInfoJson = " + json);
            // Each condition rejects the config. For example, {sdkModelName:"m", sdkVersion:"1",
            // sdkFixVersion:"1.1", hotFixSign:"s", hotFixSignClassPath:"p"} with no codes, arrays
            // or jar/skin keys passes: the codes default to 0 and jar and skin take their
            // defaults.
            if (
                    TextUtils.isEmpty(sdkModelName)
                            || TextUtils.isEmpty(sdkVersion)
                            || sdkVersionCode < 0
                            || TextUtils.isEmpty(sdkFixVersion)
                            || sdkFixVersionCode < 0
                            || TextUtils.isEmpty(sdkFixJar)
                            || TextUtils.isEmpty(hotFixSign)
                            || TextUtils.isEmpty(hotFixSignClassPath)
                            || TextUtils.isEmpty(sdkFixSkin)
                            || (checkHotFixErrorClean && sdkPackageList.length == 0)
            ) {
                // The booleans follow the same order as the checks above, so the position of each
                // true shows which field failed.
                HotFixUtils.logError("FixInfo init fail "
                        + TextUtils.isEmpty(sdkModelName)
                        + " "
                        + TextUtils.isEmpty(sdkVersion)
                        + " "
                        + (sdkVersionCode < 0)
                        + " "
                        + TextUtils.isEmpty(sdkFixVersion)
                        + " "
                        + (sdkFixVersionCode < 0)
                        + " "
                        + TextUtils.isEmpty(sdkFixJar)
                        + " "
                        + TextUtils.isEmpty(hotFixSign)
                        + " "
                        + TextUtils.isEmpty(hotFixSignClassPath)
                        + " "
                        + TextUtils.isEmpty(sdkFixSkin)
                        + " "
                        + (checkHotFixErrorClean && sdkPackageList.length == 0)
                );
                return null;
            }
            FixInfo fixInfo = new FixInfo(
                    sdkModelName,
                    sdkVersion,
                    sdkVersionCode,
                    sdkFixVersion,
                    sdkFixVersionCode,
                    sdkFixJniLibs,
                    sdkFixJar,
                    sdkSkinActivityList,
                    sdkFixSkin,
                    hotFixSign,
                    hotFixSignClassPath,
                    sdkPackageList,
                    checkHotFixErrorClean
            );
            HotFixUtils.logDebug("FixInfo = " + fixInfo);
            return fixInfo;
        } catch (Exception e) {
            HotFixUtils.logError("FixInfo init fail " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the whole asset as text, adding a newline after each line, and passes it to
     * parseFixInfo. A null Resources, or an IOException while opening or reading, leaves jsonStr
     * null, which parseFixInfo turns into null.
     */
    public FixInfo loadFixInfoFromAssets(Resources resources, String configName) {
        if (TextUtils.isEmpty(configName)) {
            HotFixUtils.logDebug("FixInfo init fail configName is null" + configName);
            return null;
        }
        try {
            String jsonStr = null;
            if (null != resources && null != configName && 0 != configName.length()) {

                StringBuilder result = new StringBuilder();
                try (InputStreamReader inputReader = new InputStreamReader(
                            resources.getAssets().open(configName));
                     BufferedReader bufReader = new BufferedReader(inputReader)) {
                    String line = "";
                    while ((line = bufReader.readLine()) != null)
                        result.append(line + "\n");
                    // Assigned only after the full read, so a read error part way through never
                    // hands partial JSON to the parser.
                    jsonStr = result.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return parseFixInfo(jsonStr);
        } catch (Exception e) {
            HotFixUtils.logError("FixInfo init fail " + e.getMessage());
            return null;
        }
    }

    /**
     * Same contract as the asset loader: an empty path, a read failure or invalid content all give
     * null.
     */
    public FixInfo loadFixInfoFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            HotFixUtils.logDebug("FixInfo init fail path is null" + path);
            return null;
        }
        try {
            String jsonStr = HotFixUtils.readTextFile(path);
            return parseFixInfo(jsonStr);
        } catch (Exception e) {
            HotFixUtils.logError("FixInfo init fail " + e.getMessage());
            return null;
        }
    }

    /**
     * An entry counts as a fix only when its sdkFixVersionCode is above 0, so a config whose code
     * defaulted to 0 is stored but does not count. Entries with codes {0, 3} give true; {0} alone
     * gives false.
     */
    public boolean hasFix() {
        synchronized (lock) {
            if (!fixInfoMap.isEmpty()) {
                Set<String> keys = fixInfoMap.keySet();
                for (String key : keys) {
                    FixInfo fixInfo = fixInfoMap.get(key);
                    if (fixInfo != null && fixInfo.getSdkFixVersionCode() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stores under lock. A second put with the same model name replaces the earlier entry.
     */
    public void putFixInfo(String modelName, FixInfo fixInfo) {
        try {
            synchronized (lock) {
                fixInfoMap.put(modelName, fixInfo);
            }
        } catch (Exception e) {
            HotFixUtils.logError("FixInfo putFixInfo fail " + e.getMessage());
        }
    }

    /**
     * Returns null both for an unknown model name and for a stored null value, and callers cannot
     * tell the two apart.
     */
    public FixInfo getFixInfo(String modelName) {
        try {
            return fixInfoMap.get(modelName);
        } catch (Exception e) {
            HotFixUtils.logError("FixInfo getFixInfo fail " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a fresh list under the lock, so callers can iterate the result without holding it;
     * the order follows HashMap iteration, not insertion.
     */
    public List<FixInfo> getFixInfos() {
        List<FixInfo> fixInfos = new ArrayList<>();
        synchronized (lock) {
            Set<String> keys = fixInfoMap.keySet();
            for (String key : keys) {
                FixInfo fixInfo = fixInfoMap.get(key);
                if (fixInfo != null) {
                    fixInfos.add(fixInfo);
                }
            }
        }
        return fixInfos;
    }
}
