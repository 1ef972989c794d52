/*
 * Registers a receiver for the system's close-dialogs broadcast and maps the broadcast's reason
 * extra to the listener. The reason recentapps goes to onRecentClick and homekey to onHomeClick;
 * any other reason is ignored.
 */
package com.sq.sdk.cloudgame.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Watches the Home and Recents keys (the system's close-dialogs broadcast) while registered; the
 * owner unregisters receiver from context and clears it.
 */
public class SystemKeyWatcher {
    public interface Listener {
        void onRecentClick();

        void onHomeClick();
    }

    public Context context;
    public BroadcastReceiver receiver;

    /**
     * Registration happens in the constructor, so each new instance adds another receiver on the
     * same context.
     */
    public SystemKeyWatcher(Context context, Listener listener) {
        this.context = context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String reason = intent.getStringExtra("reason");
                if ("recentapps".equals(reason)) {
                    listener.onRecentClick();
                } else if ("homekey".equals(reason)) {
                    listener.onHomeClick();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // From Android 13 on, the overload that takes an export flag is used; older versions
        // register without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
