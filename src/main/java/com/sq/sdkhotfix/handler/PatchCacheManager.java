package com.sq.sdkhotfix.handler;

import com.sq.sdkhotfix.download.util.FileUtils;

/** Empties a patch directory before a new patch is unzipped into it. */
public class PatchCacheManager {
    private static final PatchCacheManager instance = new PatchCacheManager();

    public static PatchCacheManager getInstance() {
        return instance;
    }

    /**
     * Keeps the directory itself. PatchContextHolder must be initialized first.
     */
    public void clear(String name) {
        FileUtils.clearDir(PatchTaskManager.getInstance().getPatchDir(PatchContextHolder.getInstance().context, name));
    }
}
