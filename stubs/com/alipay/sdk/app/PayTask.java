// Stand-in for the Alipay SDK's PayTask (billing outside code that can't be had here): payV2
// answers as a payment the player did not make (resultStatus "6001", cancelled), unless a test
// set another answer with setAnswer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String answer = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests: the resultStatus that payV2 answers from now on. */
    public static void setAnswer(String resultStatus) {
        answer = resultStatus;
    }

    /**
     * Returns at once, unlike Alipay's payV2, which blocks while the user pays.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answer);
        result.put("memo", "9000".equals(answer) ? "" : "not paid");
        result.put("result", "");
        return result;
    }
}
