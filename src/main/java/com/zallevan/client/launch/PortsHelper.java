/*
 * Reads and rewrites port settings that a launch bundle holds as JSON strings. applyCachedPortmaps
 * parses "portmaps" and picks the entry whose isp matches the current operator name, or else the
 * first entry. It sorts that entry's ports through AcsConfig, stores them as "ports", and passes
 * them to updateExternalPort. That method sets "address" from the public IP and "aport" from the
 * first sorted port. getSortPorts and getSecondPublicPort later parse that "ports" string back.
 */
package com.zallevan.client.launch;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.utils.SimOperatorTool;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortsHelper {

    /**
     * Returns the publicPort of the second entry in "ports". Returns 0 when
     * Utils.isValueMissing(bundle, "ports") is true, parsing fails, fewer than two entries exist, or
     * an error occurs.
     */
    public static int getSecondPublicPort(Bundle bundle) {
        if (Utils.isValueMissing(bundle, "ports")) {
            Log.info("PortsHelper", "not acsdemo sort ports return ");
            return 0;
        }

        try {
            JSONArray portsArray = getSortPorts(bundle);
            if (portsArray == null) {
                return 0;
            }

            Log.info("PortsHelper", "getSortPortmaps " + portsArray.toString());
            // Example: [{"publicPort":7001},{"publicPort":7002}] yields 7002, while a single entry
            // yields 0.
            if (portsArray.length() <= 1) {
                return 0;
            }

            JSONObject portsInfo = portsArray.optJSONObject(1);
            if (portsInfo != null) {
                return portsInfo.optInt("publicPort", 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Picks the portmap whose "isp" matches the SIM operator name, sorts its ports with
     * AcsConfig.sortPorts, and writes "ports", "address" and "aport". Errors are swallowed, so
     * the bundle may be left partly updated.
     */
    public static void applyCachedPortmaps(Bundle bundle) {
        try {
            if (bundle == null || TextUtils.isEmpty(bundle.getString("portmaps"))) {
                Log.info("PortsHelper", " has not portmaps config ");
                return;
            }

            // Malformed text throws here, before any write, so the bundle stays unchanged.
            JSONArray portmaps = new JSONArray(bundle.getString("portmaps"));
            Log.info("PortsHelper", "cache portmaps == " + portmaps);

            Context applicationContext = com.cylara.utils.AppEnv.getContext();
            String networkOperatorSpecified = bundle.getString("networkOperatorSpecified");
            String simOperatorName = SimOperatorTool.getIspName(applicationContext, networkOperatorSpecified);

            int portmapsLength = portmaps.length();
            JSONObject portmap = null;
            boolean matched = false;
            for (int i = 0; i < portmapsLength; i++) {
                portmap = portmaps.optJSONObject(i);
                // The match is exact, case-sensitive equality; an entry without isp gives the
                // empty string from optString. A non-object element makes portmap null, and the
                // resulting exception is caught, ending the scan.
                String isp = portmap.optString("isp");
                if (simOperatorName.equals(isp)) {

                    JSONArray portsArray = portmap.optJSONArray("ports");
                    JSONArray sortPortsArray = AcsConfig.sortPorts(portsArray);
                    String publicIp = portmap.optString("publicIp");
                    // Ports are stored before updateExternalPort runs, so "ports" holds the sorted
                    // array even if the address or port update fails.
                    bundle.putString("ports", sortPortsArray.toString());
                    updateExternalPort(publicIp, sortPortsArray, bundle);
                    matched = true;
                    break;
                }
            }

            // No portmap for the current operator: fall back to the first entry
            if (!matched && portmaps.length() > 0) {
                // Reached only when no isp matched and the array is not empty; with "[]" nothing
                // is written and only the final log runs.
                Log.info("PortsHelper", " cache not found simOperationName using default portmaps ports");
                portmap = portmaps.optJSONObject(0);
                JSONArray portsArray = portmap.optJSONArray("ports");
                JSONArray sortPortsArray = AcsConfig.sortPorts(portsArray);
                String publicIp = portmap.optString("publicIp");
                bundle.putString("ports", sortPortsArray.toString());
                updateExternalPort(publicIp, sortPortsArray, bundle);
            }

            Log.info("PortsHelper", "cache simOperatorName " + simOperatorName + ", portmaps ports " + bundle.getString("ports"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Address is written only when the IP is non-empty, so an existing address survives, and aport
     * comes from element 0 alone. An empty ports array leaves aport as is; a null one throws
     * inside the first log call and is caught before any write.
     */
    public static void updateExternalPort(String ispPublicIp, JSONArray ports, Bundle bundle) {
        if (bundle == null) {
            return;
        }

        try {
            Log.info("PortsHelper", "updateExternalPortByPortMaps ispPublicIp " + ispPublicIp + ", ports = " + ports.toString() + ", " + bundle);
            if (!TextUtils.isEmpty(ispPublicIp)) {
                bundle.putString("address", ispPublicIp);
            }

            if (ports.length() > 0) {
                // When called from applyCachedPortmaps, element 0 is the first port after
                // AcsConfig.sortPorts.
                JSONObject port = ports.getJSONObject(0);
                if (port != null) {
                    bundle.putInt("aport", port.optInt("publicPort"));
                    Log.info("PortsHelper", "updateExternalPortByPortMaps to update port success ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when Utils.isValueMissing(bundle, "ports") is true or the string is not a valid
     * JSON array.
     */
    public static JSONArray getSortPorts(Bundle bundle) {
        if (Utils.isValueMissing(bundle, "ports")) {
            Log.info("PortsHelper", "note acsdemo sort ports return ");
            return null;
        }
        try {
            return new JSONArray(bundle.getString("ports"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only checks that "portmaps" is a non-empty string, without parsing it or counting entries; a
     * null bundle gives false.
     */
    public static boolean checkIsMultiplePortsConfig(Bundle bundle) {
        boolean multiplePorts = false;
        if (bundle != null) {
            multiplePorts = !TextUtils.isEmpty(bundle.getString("portmaps", ""));
        }
        Log.info("PortsHelper", "checkIsMultiplePortsConfig " + multiplePorts);
        return multiplePorts;
    }
}
