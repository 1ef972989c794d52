package com.zallevan.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Helpers of the streaming client. */
public final class Utils {
    /**
     * volatile, so a key set on one thread is seen by other threads without locking.
     */
    private static volatile String secretKey;

    /** "[code] message", the form every client error text takes. */
    public static String formatErrorMessage(String code, String msg) {
        return "[" + code + "] " + msg;
    }

    /** A business error from the server: its message, led by the code when withCode is set. */
    public static String formatBusinessError(String code, String msg, boolean withCode) {
        return withCode ? formatErrorMessage(code, msg) : msg;
    }

    /** The key that signs the form bodies of the cloud API (the server's rtcSecretKey). */
    public static void setSecretKey(String key) {
        secretKey = key;
    }

    public static String getSecretKey() {
        return secretKey;
    }

    /** True when the launch bundle holds no signing key yet, so an auth token must be fetched. */
    public static boolean needsAuthToken(Bundle bundle) {
        // A null bundle gives false, so no token fetch is asked for.
        return bundle != null && TextUtils.isEmpty(bundle.getString("secretKey"));
    }

    /** The id of the string resource of that name, 0 when there is none. */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static SharedPreferences getPreferences() {
        return com.cylara.utils.AppEnv.getContext().getSharedPreferences("streamsdk", Context.MODE_PRIVATE);
    }

    /** HEVC is asked for by default when the device has an HEVC decoder. */
    public static boolean hasHevcDecoder() {
        try {
            // REGULAR_CODECS lists only codecs for ordinary buffer-to-buffer use. Encoders are
            // skipped because only decoding counts.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if ("video/hevc".equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /** The screen's aspect as "long:short", e.g. 2400x1080 gives "20:9". */
    public static String getScreenAspect() {
        DisplayMetrics dm = com.cylara.utils.AppEnv.getContext().getResources().getDisplayMetrics();
        int a = Math.max(dm.widthPixels, dm.heightPixels);
        int b = Math.min(dm.widthPixels, dm.heightPixels);
        // A zero short side falls back to 16:9. With both sides zero, the gcd below would be 0 and
        // the division would fail.
        if (b <= 0) {
            return "16:9";
        }
        int x = a, y = b;
        // Euclid's gcd: 2400%1080=240, 1080%240=120, 240%120=0, so gcd=120 and 2400/120:1080/120 =
        // 20:9.
        while (y != 0) {
            int t = x % y;
            x = y;
            y = t;
        }
        return (a / x) + ":" + (b / x);
    }

    /** Whether the device runs HarmonyOS. */
    public static boolean isHarmonyOs() {
        try {
            // Looked up by reflection, so the class need not exist at build time. Any failure
            // returns false.
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            return "harmony".equalsIgnoreCase(String.valueOf(buildEx.getMethod("getOsBrand").invoke(null)));
        } catch (Throwable t) {
            return false;
        }
    }

    /** The HarmonyOS version, "" elsewhere. */
    public static String getHarmonyVersion() {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            // SystemProperties is reached by reflection. The "" default is returned when the
            // property is unset.
            return String.valueOf(props.getMethod("get", String.class, String.class)
                    .invoke(null, "hw_sc.build.platform.version", ""));
        } catch (Throwable t) {
            return "";
        }
    }

    /** Writes content to path, creating the folders; false when it could not be written. */
    public static boolean writeFile(String content, String path) {
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                return false;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** True when the bundle holds no value under key, so there is nothing to sort or pick from. */
    public static boolean isValueMissing(Bundle bundle, String key) {
        return bundle == null || TextUtils.isEmpty(bundle.getString(key));
    }

    /** A blurred copy of the bitmap: two box-blur passes each way over a quarter-size copy. */
    public static Bitmap blur(Context context, Bitmap bitmap, float radius) {
        if (bitmap == null) {
            return null;
        }
        // Quarter size cuts the work about 16 times. max(1) keeps a side under 4 pixels from
        // becoming 0, which createScaledBitmap rejects.
        int w = Math.max(1, bitmap.getWidth() / 4);
        int h = Math.max(1, bitmap.getHeight() / 4);
        // A mutable ARGB_8888 copy, so setPixels works and each int unpacks as ARGB.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        // The full-size radius is scaled to the small copy and kept in 1..25, e.g. 40 gives 10 and
        // 2 gives 1.
        int r = Math.max(1, Math.min(25, (int) (radius / 4)));
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        // Two box passes per axis come closer to a Gaussian blur than one pass.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(px, w, h, r, true);
            boxBlur(px, w, h, r, false);
        }
        small.setPixels(px, 0, w, 0, 0, w, h);
        return small;
    }

    private static void boxBlur(int[] px, int w, int h, int r, boolean rows) {
        int lines = rows ? h : w, len = rows ? w : h;
        // Results go to out first, because the later windows of the same line still read the
        // unblurred values in px.
        int[] out = new int[len];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++, n++) {
                    int c = px[rows ? l * w + k : k * w + l];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                // n is the window size, which is smaller at the edges, e.g. r=2 at i=0 averages 3
                // pixels.
                out[i] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
            for (int i = 0; i < len; i++) {
                px[rows ? l * w + i : i * w + l] = out[i];
            }
        }
    }
}
