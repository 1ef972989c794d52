package com.sq.sdkhotfix.handler;

import android.app.Application;

import com.sq.base.pub.HotFixUtils;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.listener.IHotFixListener;
import com.sq.sdkhotfix.skin.SkinManager;

import java.io.File;

/**
 * Runs HotFixUtils.loadHotFix: holds the fix configs, gives the context to the engine's parts and
 * reports each step to the app's listener.
 */
public class HotFixManager {
    private static final HotFixManager instance = new HotFixManager();
    public final FixInfoManager configManager = new FixInfoManager();
    public boolean initialized;

    public static HotFixManager getInstance() {
        return instance;
    }

    /**
     * Must run before the error store, SkinManager or cleanFixUpdate are used. Without it the
     * preferences stay null and cleanFixUpdate has no context.
     */
    public synchronized void init(Application application) {
        PatchContextHolder.getInstance().init(application);
        HotFixErrorStore.getInstance().preferences = HotFixUtils.getSharedPrefs(HotFixErrorStore.PREFS_NAME);
        SkinManager.getInstance().context = application;
        initialized = true;
    }

    /** Asset path of the config that ships with the app (the fix level it was built with). */
    public String getBasicsConfigPath(String configName) {
        return "sdkhotfix/" + configName + ".json";
    }

    /** Finishes a patch install that was cut off: the backup it left is put back. */
    public void prepare(Application application, String configName) {
        PatchTaskManager patchTaskManager = PatchTaskManager.getInstance();
        // A leftover backup means the last install did not finish. It is restored before it is
        // deleted so the earlier patch is not lost.
        if (patchTaskManager.getBackupPatchDir(configName).isDirectory()) {
            patchTaskManager.restorePatchDir(configName);
            patchTaskManager.cleanBackupPatchDir(configName);
        }
    }

    /** Deletes the downloaded fix of the config and its backup, so the next start runs on the basics config. */
    public void cleanFixUpdate(String configName) {
        PatchTaskManager.getInstance().cleanBackupPatchDir(configName);
        // Needs init first. With a null context this throws NullPointerException.
        HotFixUtils.deleteRecursively(new File(PatchContextHolder.getInstance().context.getFilesDir(), configName));
    }

    /**
     * The event is logged even without a listener. The listener is called on the caller's thread.
     */
    public void notifyEvent(IHotFixListener listener, SdkHotFixEventCode code, String message) {
        HotFixUtils.logInfo(code, message);
        if (listener != null) {
            listener.onFixed(code, message);
        }
    }
}
