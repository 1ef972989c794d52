package com.sq.sdkhotfix.skin.listener;

/** Told after a skin package was loaded, so views can take its resources from SkinManager. */
public interface SkinChangeListener {
    /**
     * Read the new resources from SkinManager.getInstance() here.
     */
    void onSkinChanged();
}
