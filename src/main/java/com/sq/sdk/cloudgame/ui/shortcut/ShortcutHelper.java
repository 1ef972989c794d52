/*
 * Creates home-screen shortcuts that reopen an activity of this app for a given phone id and app
 * package, and tells whether a launch came from one. createShortcutInternal proceeds if the caller
 * says permission is held or if ShortcutPermission.check reports it granted. It then builds a
 * target intent from the SpUtils cached bundle plus pkgName, userPhoneId and the shortcutLaunchApp
 * marker. On API 25 and up it asks ShortcutManagerCompat to pin that intent, but only when the
 * launcher supports pinning; below 25 it sends the legacy install broadcast. checkIsShortcutLaunch
 * later reads the marker back from the launched activity's extras.
 */
package com.sq.sdk.cloudgame.ui.shortcut;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.zallevan.client.utils.SpUtils;
import com.sq.sdk.cloudgame.Log;
import com.galravex.cloudphone.R;

public class ShortcutHelper {
    private static final String TAG = "ShortcutHelper";
    /**
     * Extra key set to true on every shortcut's target intent; checkIsShortcutLaunch looks for it.
     */
    private static final String APP_LAUNCH = "shortcutLaunchApp";
    /**
     * Code handed to IShortcutPermissionListener.onPermissionResult when creation is refused.
     */
    private static final int PERMISSION_DENIED = 2;

    /**
     * The holder class is loaded only on first call, and class initialization creates INSTANCE
     * exactly once, even across threads.
     */
    public static ShortcutHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static final class SingletonHolder {
        public static final ShortcutHelper INSTANCE = new ShortcutHelper();
    }


    /**
     * Returns the stored flag only when the key exists, so a null bundle, a missing key or a
     * stored false all give false.
     */
    public boolean checkIsShortcutLaunch(Bundle bundle) {
        if (bundle != null && bundle.containsKey(APP_LAUNCH)) {
            boolean isShortcut = bundle.getBoolean(APP_LAUNCH);
            Log.d(TAG, "------ checkOnShortcutLaunch ----- isShortcut "+isShortcut);
            return isShortcut;
        }
        return false;
    }

    /**
     * With no listener, a refusal opens the app's settings screen instead of being reported, and
     * only when context is an Activity.
     */
    public void createShortcut(Context context, String targetActivityName, String userPhoneId, String pkgName, String appTitle, String appIconPath, boolean isHasPermission) {
        createShortcutInternal(context, targetActivityName, userPhoneId, pkgName, appTitle, appIconPath, isHasPermission, null);
    }

    public void createShortcut(Context context, String targetActivityName, String userPhoneId, String pkgName, String appTitle, String appIconPath, boolean isHasPermission, IShortcutPermissionListener permissionListener) {
        createShortcutInternal(context, targetActivityName, userPhoneId, pkgName, appTitle, appIconPath, isHasPermission, permissionListener);
    }

    /**
     * context supplies the package for the target component, so targetActivityName must name an
     * activity of this app. An empty name falls back to ShortcutTargetActivity. Completion is
     * reported through onCreateShortcut and refusal through onPermissionResult, each only when a
     * listener is given.
     */
    public final void createShortcutInternal(Context context, String targetActivityName, String userPhoneId, String pkgName, String appTitle, String appIconPath, boolean isHasPermission, IShortcutPermissionListener permissionListener) {
        Log.d(TAG, "---- createShortcut ---- " + pkgName + ", targetActivityName "+targetActivityName+", userPhoneId "+userPhoneId+", isHasPermission "+isHasPermission);
        // Without a granted flag from the caller, ask the launcher permission check
        final boolean isGoCreateShortcut = isHasPermission || ShortcutPermission.check(context) == PermissionChecker.PERMISSION_GRANTED;
        Log.d(TAG, "---- createShortcut ---- isGoCreateShortcut "+isGoCreateShortcut);
        if (isGoCreateShortcut) {
            boolean success = true;
            try {
                if(TextUtils.isEmpty(targetActivityName)) {
                    targetActivityName = ShortcutTargetActivity.class.getName();
                }

                final Intent targetIntent = new Intent();
                // The component always uses the caller context's package, never pkgName; pkgName
                // only travels as an extra.
                final ComponentName componentName = new ComponentName(context.getPackageName(), targetActivityName);
                targetIntent.setComponent(componentName);
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The cached bundle goes in first so the three explicit extras below overwrite any
                // same-named keys it holds.
                targetIntent.putExtras(SpUtils.getCacheBundle(userPhoneId));
                targetIntent.putExtra("pkgName", pkgName);
                targetIntent.putExtra("userPhoneId", userPhoneId);
                targetIntent.putExtra(APP_LAUNCH, true);

                final Intent shortcutIntent = new Intent();
                shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                final int sdkInt = Build.VERSION.SDK_INT;
                // The icon is added only from API 23 on, as a Bitmap or an icon resource, the forms
                // the legacy broadcast takes. Any missing or unreadable file falls back to the
                // bundled mipmap.
                if (sdkInt >= Build.VERSION_CODES.M) {
                    // A path that is not a decodable image makes decodeFile return null, which
                    // selects the resource fallback.
                    Bitmap bitmap = TextUtils.isEmpty(appIconPath) ? null : BitmapFactory.decodeFile(appIconPath);
                    if (bitmap != null) {
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                    } else {
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                Intent.ShortcutIconResource.fromContext(context, R.mipmap.unisdk_hook_signal_btn_nice));
                    }
                }
                // An empty or null title becomes the label "shortcut"; the pinned path below uses
                // the same fallback.
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, TextUtils.isEmpty(appTitle) ? "shortcut" : appTitle);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);

                // shortcutIntent and its icon extras are used only by the broadcast in the else
                // branch; the pin path builds its own icon and label from the same inputs.
                if (sdkInt >= Build.VERSION_CODES.N_MR1) {
                    if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                        // Intents inside shortcut info must carry an action, so VIEW is set here.
                        // The component chosen above still decides which activity opens.
                        targetIntent.setAction(Intent.ACTION_VIEW);
                        Bitmap pinBitmap = TextUtils.isEmpty(appIconPath) ? null : BitmapFactory.decodeFile(appIconPath);
                        IconCompat pinIcon = pinBitmap != null ? IconCompat.createWithBitmap(pinBitmap)
                                : IconCompat.createWithResource(context, R.mipmap.unisdk_hook_signal_btn_nice);
                        // pkgName doubles as the shortcut id, so requests for the same package
                        // share one id.
                        ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(context, pkgName)
                                .setIntent(targetIntent)
                                .setShortLabel(TextUtils.isEmpty(appTitle) ? "shortcut" : appTitle)
                                .setIcon(pinIcon)
                                .build();
                        // The launcher fires this sender's result intent after the user accepts
                        // the pin.
                        final PendingIntent pi = PendingIntent.getBroadcast(context, 0xFF00,
                                ShortcutManagerCompat.createShortcutResultIntent(context, shortcutInfo), PendingIntent.FLAG_IMMUTABLE);
                        ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, pi.getIntentSender());
                    }
                } else {
                    // Pre-API-25 path: the launcher receives the install broadcast with name, icon
                    // and target intent as extras.
                    context.sendBroadcast(shortcutIntent);
                }

            } catch (Exception e) {
                // success only records whether an exception was thrown; the listener still gets
                // one call either way.
                success = false;
                e.printStackTrace();
            }
            if(permissionListener != null) {
                permissionListener.onCreateShortcut(success);
            }
        } else {
            Log.d(TAG, "---- createShortcut ---- PERMISSION_DENIED 2");
            if(permissionListener != null) {
                permissionListener.onPermissionResult(PERMISSION_DENIED);
            } else {
                // Without a listener, a non-Activity context ends here with no feedback. The
                // settings jump is posted to the UI thread because it starts an activity or shows
                // a Toast.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(() -> skipToPermissionSetting((Activity) context));
                }
            }
        }

    }

    /**
     * On API 23 and up, opens this app's details page in system settings. Older versions show a
     * Toast asking the user to grant the permission by hand.
     */
    public void skipToPermissionSetting(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "---- createShortcut ---- PERMISSION_DENIED go setting permission " );
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Needed so the settings screen opens as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, activity.getString(R.string.unisdk_dialog_msg_manual_shortcut_permission), Toast.LENGTH_SHORT).show();
        }
    }
}
