/*
 * ContextHolder is set, then HotFixUtils loads the cloudsdk patch with a listener that logs each
 * event. If the config manager then holds fix info for this config, the server is asked for a
 * newer fix using the loaded version codes. When the answer carries a data object, its package
 * goes to PatchTaskManager. Each task end is reported back to the server. Every failure along the
 * way is only logged; nothing is retried and nothing reaches the caller.
 */
package com.sq.sdk.cloudgame;

import android.app.Application;
import android.os.Bundle;

import com.cylara.utils.ContextHolder;
import com.sq.base.pub.HotFixUtils;
import com.sq.sdkhotfix.bean.DownloadFixBean;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.bean.HotFixInfo;
import com.sq.sdkhotfix.bean.PatchTaskParam;
import com.sq.sdkhotfix.bean.PatchTaskResult;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.handler.HotFixManager;
import com.sq.sdkhotfix.handler.PatchTaskManager;
import com.sq.sdkhotfix.listener.IHotFixListener;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.dispatch.HttpApiDispatch;

import org.json.JSONObject;

/**
 * The cloud SDK's part of the host's Application.onCreate: its context, its hot fix loaded, and a
 * newer fix that the server announces downloaded for the next start, and its install reported.
 */
public class CloudSdkSuper {
    /** The cloud SDK's hot-fix config (assets/sdkhotfix/cloudsdk.json). */
    public static final String HOT_FIX_CONFIG = "cloudsdk";

    /** @param loadSkinAfterFail load the patch's skin even when its jar failed */
    public static void onAppCreate(Application application, boolean loadSkinAfterFail) {
        ContextHolder.init(application);
        HotFixInfo info = new HotFixInfo(HOT_FIX_CONFIG, new IHotFixListener() {
            @Override
            public void onFixed(SdkHotFixEventCode code, String message) {
                Log.i("CloudSdkSuper", "hot fix " + code + " " + message);
            }

            @Override
            public boolean onLoadReadySo() {
                // Always answers true.
                return true;
            }
        });
        // Set before loadHotFix receives info, so this load sees it.
        info.loadPatchConfig.loadSkinAfterFail = loadSkinAfterFail;
        HotFixUtils.loadHotFix(application, info);
        // Without fix info for the config, no newer fix is requested.
        FixInfo loaded = HotFixManager.getInstance().configManager.getFixInfo(HOT_FIX_CONFIG);
        if (loaded != null) {
            requestLatestFix(application, loaded);
        }
    }

    /** The server answers on CPC only: a fix newer than the loaded one is downloaded, checked and unzipped for the next start. */
    private static void requestLatestFix(Application application, FixInfo loaded) {
        Bundle query = new Bundle();
        query.putString("sdkModelName", HOT_FIX_CONFIG);
        // Both codes come from the loaded fix, so the server compares against what is actually
        // installed.
        query.putInt("sdkVersionCode", loaded.getSdkVersionCode());
        query.putInt("sdkFixVersionCode", loaded.getSdkFixVersionCode());
        HttpApiDispatch.reqSdkLatestFixVersion(query, new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                // An unparsable answer and an answer without a "data" object both end here
                // quietly, the first one with a warning.
                JSONObject data = null;
                try {
                    data = new JSONObject(result).optJSONObject("data");
                } catch (Exception e) {
                    Log.w("CloudSdkSuper", "latest fix " + e);
                }
                if (data == null) {
                    return;
                }
                DownloadFixBean fix = new DownloadFixBean();
                // The opt getters give 0 or "" for absent fields, so a data object without
                // packageUrl still starts a patch task with an empty URL.
                fix.setFkExtBizFileConfigId(data.optLong("fkExtBizFileConfigId"));
                fix.setNewSdkFixVersion(data.optString("newSdkFixVersion"));
                fix.setNewSdkFixVersionCode(data.optLong("newSdkFixVersionCode"));
                fix.setPackageUrl(data.optString("packageUrl"));
                fix.setPackageMd5(data.optString("packageMd5"));
                // The URL and MD5 are read back from the bean just filled, so the task and the
                // later report describe the same fix.
                PatchTaskManager.getInstance().startPatch(application, HOT_FIX_CONFIG,
                        new PatchTaskParam(fix.getPackageUrl(), fix.getPackageMd5(), 3, 1000),
                        new PatchTaskManager.ListenerWrapper(null) {
                            @Override
                            public void onTaskEnd(PatchTaskResult result) {
                                // Runs at the end of every task, successful or not; a null final
                                // exception counts as an install.
                                reportInstall(fix, result.getFinalException());
                            }
                        });
            }

            @Override
            public void onError(String error) {
                // A failed query is only logged; the next query happens on the next onAppCreate.
                Log.w("CloudSdkSuper", "latest fix " + error);
            }
        });
    }

    /** Tells the server whether the fix it announced was installed. */
    private static void reportInstall(DownloadFixBean fix, Throwable failure) {
        Bundle report = new Bundle();
        report.putString("sdkModelName", HOT_FIX_CONFIG);
        report.putLong("fkExtBizFileConfigId", fix.getFkExtBizFileConfigId());
        report.putString("newSdkFixVersion", fix.getNewSdkFixVersion());
        report.putLong("newSdkFixVersionCode", fix.getNewSdkFixVersionCode());
        // With a failure whose message is null, String.valueOf sends the text "null" and success
        // is false; without a failure the message is "".
        report.putBoolean("success", failure == null);
        report.putString("message", failure == null ? "" : String.valueOf(failure.getMessage()));
        // A null listener: the server's answer to the report is not used.
        HttpApiDispatch.reqReportSdkInstallFixResult(report, null);
    }
}
