package com.sq.sdk.cloudgame.ui.shortcut;

/** The result of ShortcutHelper.createShortcut. */
public interface IShortcutPermissionListener {
    void onCreateShortcut(boolean success);

    /** The launcher's permission is missing (2: denied); nothing was created. */
    void onPermissionResult(int result);
}
