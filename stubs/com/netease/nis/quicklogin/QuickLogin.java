// Stand-in for NetEase Yidun's one-click login SDK (a sign-in service that works through the
// carrier's network and can't be had here). Only the members the login module calls. There is no
// carrier here, so a prefetch of the phone number always answers with an error (on the main
// thread, as the service does), and the login module falls back to password login.
package com.netease.nis.quicklogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;

public class QuickLogin {
    private static QuickLogin instance;
    private final String businessId;

    private QuickLogin(String businessId) {
        this.businessId = businessId;
    }

    public static synchronized QuickLogin getInstance(Context context, String businessId) {
        if (instance == null || !instance.businessId.equals(businessId)) {
            instance = new QuickLogin(businessId);
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
    }

    public void setUnifyUiConfig(UnifyUiConfig config) {
    }

    public void prefetchMobileNumber(QuickLoginPreMobileListener listener) {
        String msg = (businessId == null || businessId.isEmpty()) ? "business id missing" : "no carrier network";
        new Handler(Looper.getMainLooper()).post(() -> listener.onGetMobileNumberError("", msg));
    }
}
