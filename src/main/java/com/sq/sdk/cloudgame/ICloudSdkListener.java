package com.sq.sdk.cloudgame;

import android.content.Context;
import android.view.View;

/** The host's part in a cloud phone session (StartConfig.Builder.setListener). */
public interface ICloudSdkListener {
    /** A tap on one of the float menu's customizeViewIds; true if the host handled it. */
    boolean onMenuClick(Context context, View v);

    /** A message of the session (JSON with "action"); true if handled. */
    boolean onMessage(int code, String message);

    /** The cloud phone asks the host to pay (the order as JSON); true if handled. */
    boolean onPayment(Context context, String paymentInfo);
}
