// Stand-in for the union pay plugin's launcher (billing outside code that can't be had here): it
// would open the paying app with the request; here nothing is paid, and the player comes back to
// the pay screen with the order unpaid.
package paysdk.unionpay.plugin.core;

import android.content.Context;
import android.util.Log;

public final class AppPayLauncher {
    private static final AppPayLauncher INSTANCE = new AppPayLauncher();

    private AppPayLauncher() {
    }

    public static AppPayLauncher getInstance(Context context) {
        return INSTANCE;
    }

    public void pay(AppPayRequest request) {
        Log.i("AppPayLauncher", "channel " + request.channelCode + ": not paid");
    }
}
