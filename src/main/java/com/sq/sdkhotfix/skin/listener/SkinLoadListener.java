/*
 * Result of loading a skin package: its package and resources, or a failure message.
 */
package com.sq.sdkhotfix.skin.listener;

import android.content.res.Resources;

public interface SkinLoadListener {
    void onSuccess(String packageName, Resources skinResource);

    void onFailed(String message);
}
