package com.cylara.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes for tokens and signatures, as lower-case hex.
 */
public final class HashUtils {
    private HashUtils() { }

    /** One round of the keyed token hash: HMAC-SHA256 of data under key. */
    public static String hmacSha256(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.isEmpty() ? new byte[1] : key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The HMAC runs over the UTF-8 bytes of data. The same key and data always give the
            // same 64 hex characters.
            return StringUtils.toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256 of text, used to sign request parameters. */
    public static String sha256(String text) {
        try {
            // 64 hex characters. The checked exceptions are rethrown unchecked, so callers need no
            // catch.
            return StringUtils.toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
