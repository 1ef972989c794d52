/*
 * Turns bytes into lowercase hex text, two characters per byte with the high nibble first, and
 * builds random strings from 62 letters and digits.
 */
package com.cylara.utils;

import java.security.SecureRandom;

/**
 * Hex text of bytes and random alphanumeric strings.
 */
public final class StringUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final String ALNUM = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() { }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: byte -1 shifts to -1, and & 0xf gives 15, so the
            // byte becomes "ff".
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    public static String randomAlphanumeric(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each character uniformly from SecureRandom; a length of zero gives
            // an empty string.
            sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }
}
