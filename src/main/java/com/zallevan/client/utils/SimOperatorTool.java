package com.zallevan.client.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/** The SIM's network operator as the "isp" name the server's portmaps use. */
public final class SimOperatorTool {

    /**
     * A name given by the caller wins; otherwise the SIM's MCC+MNC is mapped to CMCC, CUCC or
     * CTCC, and any other operator (or no SIM) gives "".
     */
    public static String getIspName(Context context, String networkOperatorSpecified) {
        if (!TextUtils.isEmpty(networkOperatorSpecified)) {
            return networkOperatorSpecified;
        }
        String op = "";
        // A failed lookup leaves op as "" instead of throwing to the caller.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            op = tm == null ? "" : tm.getSimOperator();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A switch on a null String throws, so null returns "" first.
        if (op == null) {
            return "";
        }
        // Only these codes are mapped. Any other value, including "", gives "".
        switch (op) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return "CMCC";
            case "46001": case "46006": case "46009":
                return "CUCC";
            case "46003": case "46005": case "46011":
                return "CTCC";
            default:
                return "";
        }
    }
}
