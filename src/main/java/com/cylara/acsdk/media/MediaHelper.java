/*
 * Declares the engine's native class hook and answers whether the device has a decoder for a MIME
 * type by scanning the regular codec list.
 */
package com.cylara.acsdk.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/** The engine's media helper (native), and the device's decoder check. */
public final class MediaHelper {
    private MediaHelper() { }

    public static native void nativeClassInit();

    /**
     * Encoders are skipped and types are compared ignoring case, so "video/HEVC" matches
     * "video/hevc"; returns false when no decoder lists the type.
     */
    public static boolean hasDecoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return true;
                }
            }
        }
        return false;
    }
}
