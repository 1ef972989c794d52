package com.sq.sdk.cloudgame.ui.shortcut;

import android.content.Context;
import android.os.Build;

import com.sq.base.pub.HotFixUtils;

/**
 * Whether this app may put shortcuts on the launcher, asked of the vendor's launcher permission:
 * 0 granted, -1 denied, 1 ask, 2 unknown. Other launchers need none.
 */
public class ShortcutPermission {
    public static int check(Context context) {
        // A null maker counts as empty; lowercasing lets "Xiaomi" and "XIAOMI" both match.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (maker.contains("xiaomi")) {
            return HotFixUtils.checkShortcutPermissionMiui(context);
        } else if (maker.contains("huawei") || maker.contains("honor")) {
            return HotFixUtils.checkShortcutPermissionEmui(context);
        } else if (maker.contains("vivo")) {
            return HotFixUtils.checkShortcutPermissionVivo(context);
        } else if (maker.contains("oppo")) {
            return HotFixUtils.checkShortcutPermissionOppo(context);
        }
        // Any other maker counts as granted.
        return 0;
    }
}
