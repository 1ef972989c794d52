// Stand-in for the outside device-fingerprint service behind the security module (it identifies a
// device to the anti-fraud server and can't be had here). It gives this install a stable id: the
// SHA-256 of the device's ANDROID_ID and the package, kept once computed.
package fingerprint;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class DeviceFingerprint {
    private static String deviceId;

    private DeviceFingerprint() {
    }

    public static synchronized void init(Context context) {
        if (deviceId != null) {
            return;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((androidId + "/" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("SM");
            for (int i = 0; i < 16; i++) {
                sb.append(String.format("%02x", hash[i]));
            }
            deviceId = sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "" before init. */
    public static synchronized String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }
}
