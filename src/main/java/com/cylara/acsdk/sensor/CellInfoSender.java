/*
 * Reads every cell the telephony service reports, picks the first registered GSM, LTE or CDMA
 * cell, and passes its identity and signal strength to AcsInputEx.dispatchCell as a six-float
 * array whose first element repeats the type. Unregistered cells and other radio types are
 * skipped, and the loop goes on looking. If the telephony call, the parsing or the dispatch
 * throws, the exception is logged as a warning and nothing further is sent.
 */
package com.cylara.acsdk.sensor;

import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.Log;

import java.util.List;

/**
 * Sends the registered cell next to each location: type 1 (GSM/LTE) with mcc, mnc, lac, cid, or
 * type 2 (CDMA) with mcc, sid, nid, bid, and the signal in dBm last.
 */
public final class CellInfoSender {
    private CellInfoSender() { }

    public static void sendRegisteredCell() {
        try {
            TelephonyManager tm = (TelephonyManager) ContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // A null list is treated as empty, so nothing is sent.
            List<CellInfo> cells = tm.getAllCellInfo();
            for (CellInfo cell : cells != null ? cells : java.util.Collections.<CellInfo>emptyList()) {
                if (!cell.isRegistered()) {
                    continue;
                }
                if (cell instanceof CellInfoGsm) {
                    CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
                    send(1, id.getMcc(), id.getMnc(), id.getLac(), id.getCid(), ((CellInfoGsm) cell).getCellSignalStrength().getDbm());
                } else if (cell instanceof CellInfoLte) {
                    CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
                    // For LTE the tracking area code takes the lac position and the cell identity
                    // takes the cid position.
                    send(1, id.getMcc(), id.getMnc(), id.getTac(), id.getCi(), ((CellInfoLte) cell).getCellSignalStrength().getDbm());
                } else if (cell instanceof CellInfoCdma) {
                    CellIdentityCdma id = ((CellInfoCdma) cell).getCellIdentity();
                    // CDMA cell identities carry no country code, so mcc is taken from the network
                    // operator string.
                    send(2, mcc(tm), id.getSystemId(), id.getNetworkId(), id.getBasestationId(), ((CellInfoCdma) cell).getCellSignalStrength().getDbm());
                } else {
                    continue;
                }
                // At most one cell is sent per call: the first registered cell of a known type.
                return;
            }
        } catch (Exception e) {
            Log.warn("CellInfo", e.toString());
        }
    }

    /**
     * Reads the first three digits of the operator string, so "310260" gives 310; a shorter or
     * null string gives 0, and non-digits make parseInt throw, which is caught by the caller's
     * handler.
     */
    private static int mcc(TelephonyManager tm) {
        String op = tm.getNetworkOperator();
        return op != null && op.length() >= 3 ? Integer.parseInt(op.substring(0, 3)) : 0;
    }

    /**
     * The values are widened to float for dispatch, and the type appears both as the first
     * argument and as element 0.
     */
    private static void send(int type, int a, int b, int c, int d, int dbm) {
        AcsInputEx.dispatchCell(type, new float[]{type, a, b, c, d, dbm});
    }
}
