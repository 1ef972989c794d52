package com.sq.sdk.cloudgame;

import android.view.View;

/** The view the player shows while the cloud phone starts (a BaseStartLoadingView follows the launch's progress). */
public class LoadingUIConfig {
    /**
     * Null means the player's own CloudPlayLoadingView; a view that still has a parent is detached
     * first.
     */
    public View startLoadingView;
}
