/*
 * Groups a config name, patch-loading options and a listener into one object with final fields.
 * Both constructors leave loadPatchConfig non-null, using a default LoadPatchConfig when none or
 * null is given. That default is AUTO jar loading with loadSkinAfterFail false. The referenced
 * LoadPatchConfig is itself mutable, so its settings can still change after construction.
 */
package com.sq.sdkhotfix.bean;

import com.sq.sdkhotfix.listener.IHotFixListener;

public class HotFixInfo {
    public final String configName;
    public final LoadPatchConfig loadPatchConfig;
    public final IHotFixListener listener;

    public HotFixInfo(String configName, IHotFixListener listener) {
        this.configName = configName;
        this.loadPatchConfig = new LoadPatchConfig();
        this.listener = listener;
    }

    /**
     * A null config is replaced rather than stored, so getLoadPatchConfig never returns null.
     */
    public HotFixInfo(String configName, LoadPatchConfig loadPatchConfig, IHotFixListener listener) {
        this.configName = configName;
        if(loadPatchConfig == null) {
            this.loadPatchConfig = new LoadPatchConfig();
        } else {
            this.loadPatchConfig = loadPatchConfig;
        }
        this.listener = listener;
    }

    public String getConfigName() {
        return configName;
    }

    public IHotFixListener getListener() {
        return listener;
    }

    public LoadPatchConfig getLoadPatchConfig() {
        return loadPatchConfig;
    }

    /**
     * Includes the listener's own toString output.
     */
    @Override
    public String toString() {
        return "HotFixInfo{" +
                "configName='" + configName + '\'' +
                ", loadPatchConfig=" + loadPatchConfig +
                ", listener=" + listener +
                '}';
    }
}
