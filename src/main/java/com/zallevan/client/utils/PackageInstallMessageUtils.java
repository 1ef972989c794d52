package com.zallevan.client.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the package manager's answer to an install on the cloud phone. */
public final class PackageInstallMessageUtils {
    /**
     * Matches e.g. INSTALL_FAILED_INVALID_APK or INSTALL_PARSE_FAILED_NO_CERTIFICATES. The match
     * ends at the first character that is not A-Z or underscore.
     */
    private static final Pattern CODE = Pattern.compile("INSTALL_(PARSE_)?FAILED_[A-Z_]+");

    /** Whether the failure text says the phone ran out of space. */
    public static boolean isSpaceNotEnough(String msg) {
        return msg != null && (msg.contains("ENOSPC") || msg.contains("No space left")
                || msg.contains("INSUFFICIENT_STORAGE"));
    }

    /** The INSTALL_FAILED_* (or INSTALL_PARSE_FAILED_*) code in the output, "" when none. */
    public static String getInstallFailedCode(String stderr) {
        if (TextUtils.isEmpty(stderr)) {
            return "";
        }
        Matcher m = CODE.matcher(stderr);
        // find, not matches, because the code may sit anywhere in the output. Only the first code
        // is returned.
        return m.find() ? m.group() : "";
    }

    /** Whether the uploaded file is of no further use: a broken package or no room to install it. */
    public static boolean shouldDeleteUploadedFile(String code) {
        return !TextUtils.isEmpty(code) && (code.startsWith("INSTALL_PARSE_FAILED")
                || "INSTALL_FAILED_INVALID_APK".equals(code) || "INSTALL_FAILED_INSUFFICIENT_STORAGE".equals(code));
    }
}
