package com.sq.sdk.cloudgame;

import android.app.Application;

import com.cylara.utils.ContextHolder;
import com.sq.base.pub.HotFixUtils;
import com.sq.sdkhotfix.bean.HotFixInfo;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.listener.IHotFixListener;

/** The cloud SDK's part of the host's Application.onCreate: its context, and its hot fix loaded. */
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
                return true;
            }
        });
        info.loadPatchConfig.loadSkinAfterFail = loadSkinAfterFail;
        HotFixUtils.loadHotFix(application, info);
    }
}
