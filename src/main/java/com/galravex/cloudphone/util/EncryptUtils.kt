/*
 * Parses the embedded public key and builds a fresh cipher on each call. It then encrypts the
 * text's bytes chunk by chunk and joins the ciphertext blocks before encoding them.
 */
package com.galravex.cloudphone.util

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA encryption of the request parameters with the SDK server's public key (PKCS#1 padding, in
 * blocks of 117 bytes), given as Base64.
 */
object EncryptUtils {
    private const val PUBLIC_KEY =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDIJB9fjy8Ru+QLAdduZ/qO3qmJ2Cn7uA8+M3dZVJq9bTvtyj/WxiMg6q/2BLWubTdCV1HpDVgirwvauBkGiKhzLNrlYPsgLkYAJtIbJvBs+y+xaI9OYScw5+J+VFHfU9U2JR56BpPawA0TGvTyK3QghN+IAg/RbKmf/KzlU7sQlQIDAQAB"

    fun encrypt(data: String): String {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Kotlin's toByteArray encodes the text as UTF-8.
        val bytes = data.toByteArray()
        val out = ByteArrayOutputStream()
        var offset = 0
        while (offset < bytes.size) {
            // PKCS#1 v1.5 padding takes 11 bytes of each block. So 300 bytes go as chunks of 117,
            // 117 and 66, each with its own doFinal.
            val length = minOf(117, bytes.size - offset)
            out.write(cipher.doFinal(bytes, offset, length))
            offset += length
        }
        // NO_WRAP keeps the Base64 on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
