// Stand-in for NetEase Yidun's one-click login SDK: the answer to a phone number prefetch.
package com.netease.nis.quicklogin.listener;

public interface QuickLoginPreMobileListener {
    /** mobileNumber is masked (e.g. 138****0000). */
    void onGetMobileNumberSuccess(String YDToken, String mobileNumber);

    void onGetMobileNumberError(String YDToken, String msg);
}
