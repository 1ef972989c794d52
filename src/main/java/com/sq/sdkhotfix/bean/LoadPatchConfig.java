/*
 * Options for loading a patch: which jar-loading mode to use and whether to load the skin after a
 * failure. Defaults are AUTO and false, and HotFixInfo relies on them when no config is given.
 */
package com.sq.sdkhotfix.bean;

public class LoadPatchConfig {
    public LoadJarType loadJarType = LoadJarType.AUTO;
    public boolean loadSkinAfterFail = false;


    public LoadPatchConfig() {

    }

    /**
     * Stores loadJarType as passed, so a null here replaces the AUTO default.
     */
    public LoadPatchConfig(LoadJarType loadJarType, boolean loadSkinAfterFail) {
        this.loadJarType = loadJarType;
        this.loadSkinAfterFail = loadSkinAfterFail;
    }

    public LoadJarType getLoadJarType() {
        return loadJarType;
    }

    public boolean isLoadSkinAfterFail() {
        return loadSkinAfterFail;
    }


    public void setLoadJarType(LoadJarType loadJarType) {
        this.loadJarType = loadJarType;
    }



    public void setLoadSkinAfterFail(boolean loadSkinAfterFail) {
        this.loadSkinAfterFail = loadSkinAfterFail;
    }

    @Override
    public String toString() {
        return "LoadPatchConfig{" +
                "loadJarType=" + loadJarType +
                ", loadSkinAfterFail=" + loadSkinAfterFail +
                '}';
    }
}
