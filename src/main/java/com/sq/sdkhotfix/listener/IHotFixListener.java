package com.sq.sdkhotfix.listener;

import com.sq.sdkhotfix.consts.SdkHotFixEventCode;

/** The app's listener of one hot-fix load. */
public interface IHotFixListener {
    /**
     * Gets every step's event code from notifyEvent, failures included.
     */
    void onFixed(SdkHotFixEventCode code, String message);

    /** Asked before the patch's .so files are loaded when the patch has no jar; true lets them load. */
    boolean onLoadReadySo();
}
