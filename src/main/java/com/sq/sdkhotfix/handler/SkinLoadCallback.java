/*
 * The skin loader calls onSuccess or onFailed; success stores the package, resources and the fix's
 * skin activity list in the SkinManager singleton, then both paths report through
 * HotFixManager.notifyEvent to the app's listener.
 */
package com.sq.sdkhotfix.handler;

import android.content.res.Resources;

import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.listener.IHotFixListener;
import com.sq.sdkhotfix.skin.SkinManager;
import com.sq.sdkhotfix.skin.listener.SkinLoadListener;

import java.util.Arrays;

/** Hands a loaded skin to SkinManager for the fix's skin activities and reports the skin step. */
public class SkinLoadCallback implements SkinLoadListener {
    public final HotFixManager hotFixManager;
    public final IHotFixListener listener;
    public final FixInfo fixInfo;

    public SkinLoadCallback(HotFixManager hotFixManager, IHotFixListener listener, FixInfo fixInfo) {
        this.hotFixManager = hotFixManager;
        this.listener = listener;
        this.fixInfo = fixInfo;
    }

    @Override
    public void onSuccess(String packageName, Resources skinResource) {
        SkinManager skinManager = SkinManager.getInstance();
        skinManager.packageName = packageName;
        // The fix's array is stored as is and also printed into the success message.
        skinManager.skinActivityList = fixInfo.getSdkSkinActivityList();
        skinManager.resources = skinResource;
        hotFixManager.notifyEvent(listener, SdkHotFixEventCode.HOT_FIX_SKIN_SUCCESS, packageName + " " + Arrays.toString(fixInfo.getSdkSkinActivityList()));
    }

    @Override
    public void onFailed(String message) {
        // A failure leaves SkinManager's fields as they were, so an earlier skin stays in place.
        hotFixManager.notifyEvent(listener, SdkHotFixEventCode.HOT_FIX_SKIN_FAIL, message);
    }
}
