/*
 * Gathers device facts for requests and events. init takes one snapshot of the network type and
 * the IPv6 address into static fields, and they keep those values until init runs again.
 * getDeviceInfo builds a fresh map from the build data and the OAID on each call. getDeviceInfoV2
 * adds the screen and that snapshot to the map.
 */
package com.galravex.lib.constant;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.galravex.lib.oaid.OAIDConstants;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device facts sent with requests and events: network type, public IPv6 address and the
 * device description. init fills the first two (SDKConfigure calls it).
 */
public final class DeviceInfoConstant {
    /** "wifi", "mobile", "ethernet", "none" or "unknown". */
    public static String NETWORK_TYPE = "unknown";
    /** The first global IPv6 address of the device, empty when it has none. */
    public static String IPV6 = "";

    private DeviceInfoConstant() {
    }

    /**
     * Until this runs, the fields keep their defaults: "unknown" and an empty string.
     */
    public static void init(Context context) {
        NETWORK_TYPE = networkType(context);
        IPV6 = ipv6();
    }

    /**
     * If there is no connectivity service, or the active network is missing or not connected, the
     * result is "none". A connected type other than Wi-Fi, mobile or Ethernet gives "unknown".
     */
    private static String networkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                return "unknown";
        }
    }

    /**
     * Returns the first address, in enumeration order, that is IPv6 and not loopback, link-local
     * or site-local. Any zone suffix is cut, so "2001:db8::1%wlan0" becomes "2001:db8::1". A null
     * interface list makes Collections.list throw, which the catch turns into an empty string.
     */
    private static String ipv6() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet6Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress() && !a.isSiteLocalAddress()) {
                        String ip = a.getHostAddress();
                        int zone = ip.indexOf('%');
                        return zone < 0 ? ip : ip.substring(0, zone);
                    }
                }
            }
        } catch (Exception ignored) {
            // no interfaces to read
        }
        return "";
    }

    /**
     * Builds a new insertion-ordered map on each call, so callers may add keys to it. A null OAID
     * is sent as an empty string.
     */
    public static Map<String, Object> getDeviceInfo() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("os", "android");
        map.put("os_ver", Build.VERSION.RELEASE);
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("oaid", OAIDConstants.OAID == null ? "" : OAIDConstants.OAID);
        return map;
    }

    /** getDeviceInfo plus the screen and the network, for APM reports. */
    public static Object getDeviceInfoV2(Context context) {
        Map<String, Object> map = getDeviceInfo();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // widthPixels and heightPixels follow the current orientation, so a screen that reads
        // "1080x2340" in portrait reads "2340x1080" in landscape.
        map.put("screen", dm.widthPixels + "x" + dm.heightPixels);
        map.put("density", dm.density);
        map.put("net_type", NETWORK_TYPE);
        map.put("ipv6", IPV6);
        return map;
    }
}
