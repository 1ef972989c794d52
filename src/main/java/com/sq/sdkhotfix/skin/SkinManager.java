package com.sq.sdkhotfix.skin;

import android.content.Context;
import android.content.res.Resources;

import com.sq.sdkhotfix.skin.listener.SkinChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the loaded skin: its resources, package and the activities it applies to. */
public class SkinManager {
    private static final SkinManager instance = new SkinManager();
    public Context context;
    /**
     * Copy-on-write, so listeners may be added or removed while they are being notified.
     */
    public final List<SkinChangeListener> listeners = new CopyOnWriteArrayList<>();
    public Resources resources;
    public String packageName;
    /**
     * Set from the fix info by SkinLoadCallback. These are the activities the skin applies to.
     */
    public String[] skinActivityList;

    public static SkinManager getInstance() {
        return instance;
    }
}
