/*
 * load decides whether the patch jar may run: a missing file ends as HOT_FIX_JAR_NOT_FOUND, a
 * wrong MD5, a missing sign class or any load error as HOT_FIX_JAR_FAIL, and only a full pass as
 * HOT_FIX_JAR_SUCCESS. Each result is both returned and reported through
 * HotFixManager.notifyEvent. On success the former parent is kept for backOut; cleanUp touches
 * only files, so backOut is what unhooks a loaded patch.
 */
package com.sq.sdkhotfix.handler;

import android.app.Application;
import android.content.Context;

import com.sq.base.pub.HotFixUtils;
import com.sq.sdkhotfix.bean.LoadJarType;
import com.sq.sdkhotfix.consts.HotFixConstants;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.listener.IHotFixListener;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * Loads the patch jar filesDir/<configName>/<sdkFixJar>. Its MD5 must equal hotFixSign and it must
 * define the class hotFixSignClassPath; then a DexClassLoader over it (native libraries from
 * app_<configName>, where NativeLibLoader puts the patch's .so files) becomes the parent of the
 * app's class loader, so the patch's classes come first.
 */
public class JarLoader {
    public final Application application;
    public final String configName;
    public final File jarFile;
    public final String hotFixSignClassPath;
    public final String hotFixSign;
    public final LoadJarType loadJarType;
    /**
     * The app loader's parent before load replaced it; null until a load succeeds and again after
     * backOut.
     */
    public ClassLoader originalParent;

    public JarLoader(Application application, String configName, String sdkFixJar, String hotFixSignClassPath, String hotFixSign, LoadJarType loadJarType) {
        this.application = application;
        this.configName = configName;
        // With no jar name in the fix config the default patch.jar is used.
        this.jarFile = new File(application.getFilesDir(), configName + "/" + (sdkFixJar == null ? HotFixConstants.PATCH_DEX_JAR : sdkFixJar));
        this.hotFixSignClassPath = hotFixSignClassPath;
        this.hotFixSign = hotFixSign;
        this.loadJarType = loadJarType;
    }

    public SdkHotFixEventCode load(IHotFixListener listener) {
        HotFixManager manager = HotFixManager.getInstance();
        if (!jarFile.isFile()) {
            manager.notifyEvent(listener, SdkHotFixEventCode.HOT_FIX_JAR_NOT_FOUND, "jar not found: " + jarFile);
            return SdkHotFixEventCode.HOT_FIX_JAR_NOT_FOUND;
        }
        try {
            // Checked before any class is loaded; the exception lands in the catch below and
            // reports HOT_FIX_JAR_FAIL.
            if (!HotFixUtils.md5(jarFile).equalsIgnoreCase(hotFixSign)) {
                throw new SecurityException("hot fix sign does not match " + jarFile.getName());
            }
            ClassLoader appLoader = application.getClassLoader();
            ClassLoader parent = appLoader.getParent();
            // The patch loader delegates to the old parent, so the chain becomes app loader, patch
            // loader, old parent.
            DexClassLoader patchLoader = new DexClassLoader(jarFile.getAbsolutePath(),
                    application.getDir(configName + "_odex", Context.MODE_PRIVATE).getAbsolutePath(),
                    application.getDir(configName, Context.MODE_PRIVATE).getAbsolutePath(), parent);
            // Parent-first delegation would return an old parent's class of that name, so it must
            // come from patchLoader itself.
            if (patchLoader.loadClass(hotFixSignClassPath).getClassLoader() != patchLoader) {
                throw new SecurityException(hotFixSignClassPath + " is not in the patch");
            }
            HotFixUtils.replaceParentClassLoader(appLoader, patchLoader);
            // Saved only after the swap, so a swap that threw leaves backOut nothing to undo.
            originalParent = parent;
            manager.notifyEvent(listener, SdkHotFixEventCode.HOT_FIX_JAR_SUCCESS, "jar loaded: " + jarFile.getName());
            return SdkHotFixEventCode.HOT_FIX_JAR_SUCCESS;
        } catch (Throwable e) {
            manager.notifyEvent(listener, SdkHotFixEventCode.HOT_FIX_JAR_FAIL, String.valueOf(e));
            return SdkHotFixEventCode.HOT_FIX_JAR_FAIL;
        }
    }

    /** Takes the patch loader out of the app's class loader chain again. */
    public boolean backOut() {
        if (originalParent == null) {
            return false;
        }
        try {
            HotFixUtils.replaceParentClassLoader(application.getClassLoader(), originalParent);
            originalParent = null;
            return true;
        } catch (Throwable e) {
            HotFixUtils.logError("backOut", e);
            return false;
        }
    }

    /** Deletes the jar and its optimized code. */
    public void cleanUp() {
        jarFile.delete();
        HotFixUtils.deleteRecursively(application.getDir(configName + "_odex", Context.MODE_PRIVATE));
    }
}
