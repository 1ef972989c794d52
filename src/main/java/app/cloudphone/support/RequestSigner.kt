package app.cloudphone.support

import java.security.MessageDigest

/**
 * The signature the SDK server checks: the parameters sorted by name as "k=v" joined with '&'
 * (empty values and the sign itself left out), then the lower-case hex MD5 of that text followed
 * by "&key=" and the app key.
 */
object RequestSigner {
    /**
     * Example: {b=2, a=1, c="", d=null, sign=x} gives "a=1&b=2", and sign hashes "a=1&b=2&key=K".
     */
    @JvmStatic
    fun buildSignContent(params: Map<String, Any?>): String =
        params.filter { it.key != "sign" && it.value != null && it.value.toString().isNotEmpty() }
            .toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }

    @JvmStatic
    fun sign(content: String, key: String): String =
        MessageDigest.getInstance("MD5").digest("$content&key=$key".toByteArray())
            .joinToString("") { "%02x".format(it) }
}
