/*
 * Loads a skin package file from files/<dirName>/<fileName> into a standalone Resources object and
 * announces it. The result goes to the caller's SkinLoadListener through a logging wrapper, and
 * then every SkinChangeListener registered on the SkinManager singleton is told that the skin
 * changed. SkinManager must already hold a context, which supplies the PackageManager and the
 * display metrics and configuration for the new Resources. The returned code tells apart a missing
 * file, a failed load and success.
 */
package com.sq.sdkhotfix.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.sq.base.pub.HotFixUtils;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.skin.SkinManager;
import com.sq.sdkhotfix.skin.listener.SkinChangeListener;
import com.sq.sdkhotfix.skin.listener.SkinLoadListener;

import java.io.File;
import java.util.List;

public class SkinLoader {
    public final String filesDir;
    public final String dirName;
    public final String fileName;

    public SkinLoader(Context context, String dirName, String fileName) {
        this.filesDir = context.getFilesDir().getAbsolutePath();
        this.dirName = dirName;
        this.fileName = fileName;
    }

    public SdkHotFixEventCode loadSkin(SkinLoadListener loadListener) {
        String skinPath = filesDir + "/" + dirName + "/" + fileName;

        HotFixUtils.logDebug("checkSkinInFileExist");
        File file = new File(filesDir + "/" + dirName + "/" + fileName);
        if (file.exists()) {
            HotFixUtils.logDebug("Skin File exists:" + file.getAbsolutePath());
            SkinManager skinManager = SkinManager.getInstance();
            // Wraps the caller's listener so each outcome is logged and failure messages get a
            // common prefix; the missing-file branch at the end skips it and reports without that
            // prefix.
            SkinLoadListener skinLoadListener = new SkinLoadListener() {
                @Override
                public void onSuccess(String packageName, Resources skinResource) {
                    HotFixUtils.logDebug("Skin pack loaded successfully");
                    if (loadListener != null) {
                        loadListener.onSuccess(packageName, skinResource);
                    }
                }

                @Override
                public void onFailed(String message) {
                    HotFixUtils.logDebug("Failed to load skin pack " + message);
                    if (loadListener != null) {
                        loadListener.onFailed("Failed to load skin pack " + message);
                    }
                }
            };
            try {
                // Checked first because the package lookup and the Resources construction both go
                // through this context.
                if (skinManager.context == null) {
                    HotFixUtils.logError("context is null");
                    skinLoadListener.onFailed("context is null, skin is not init!");
                    return SdkHotFixEventCode.HOT_FIX_SKIN_FAIL;
                }
                if (!new File(skinPath).exists()) {
                    skinLoadListener.onFailed("There are no skin pack");
                    return SdkHotFixEventCode.HOT_FIX_SKIN_FAIL;
                }
                // Parses the archive only to get the package name passed to onSuccess; null means
                // the file could not be read as a package.
                PackageInfo packageArchiveInfo = skinManager.context.getPackageManager()
                        .getPackageArchiveInfo(skinPath, PackageManager.GET_ACTIVITIES);
                if (packageArchiveInfo == null) {
                    skinLoadListener.onFailed("Failed to obtain skin bag name");
                    return SdkHotFixEventCode.HOT_FIX_SKIN_FAIL;
                }
                // Build a Resources object over the skin package's assets via the hidden addAssetPath
                AssetManager assetManager = AssetManager.class.newInstance();
                assetManager.getClass().getMethod("addAssetPath", String.class).invoke(assetManager, skinPath);
                Resources appResources = skinManager.context.getResources();
                // Taking the app's display metrics and configuration makes skin resources resolve
                // for the same density and configuration as the app's own.
                Resources skinResources = new Resources(assetManager, appResources.getDisplayMetrics(),
                        appResources.getConfiguration());
                skinLoadListener.onSuccess(packageArchiveInfo.packageName, skinResources);
                // Change listeners run only after onSuccess. Each one's exception is caught
                // separately, so the rest still run and the result stays SUCCESS.
                List<SkinChangeListener> changeListeners = skinManager.listeners;
                if (changeListeners != null) {
                    for (SkinChangeListener changeListener : changeListeners) {
                        try {
                            changeListener.onSkinChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                skinLoadListener.onFailed(e.getMessage());
                return SdkHotFixEventCode.HOT_FIX_SKIN_FAIL;
            }
            return SdkHotFixEventCode.HOT_FIX_SKIN_SUCCESS;
        } else {
            HotFixUtils.logDebug("Skin File not found");

            HotFixUtils.logDebug("There are no skin pack " + skinPath);
            if (loadListener != null) {
                loadListener.onFailed("There are no skin pack ");
            }

            return SdkHotFixEventCode.HOT_FIX_SKIN_NOT_FOUND;
        }
    }

}
