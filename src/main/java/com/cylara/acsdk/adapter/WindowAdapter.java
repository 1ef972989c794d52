package com.cylara.acsdk.adapter;

/** The size of the remote window the stream is drawn for. */
public final class WindowAdapter {
    private static final WindowAdapter INSTANCE = new WindowAdapter();
    public int width;
    public int height;

    public static WindowAdapter getInstance() {
        return INSTANCE;
    }

    /**
     * The fields keep the last size asked for, set before the engine is told.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        AcsPlayer.nativeSetWndsize(width, height);
    }
}
