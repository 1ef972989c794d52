package com.galravex.lib.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptUtils {
    private EncryptUtils() {
    }

    /**
     * AES/ECB/PKCS5 decryption of Base64 data with the key's UTF-8 bytes (16, 24 or 32); null when
     * the data or key is not valid.
     */
    public static String decryptForAES(String key, String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // A null key, or a key that is not 16, 24 or 32 bytes long, throws here and the method
            // returns null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // Bad Base64 or a wrong key usually fails in decode or in the padding check, and also
            // returns null.
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
