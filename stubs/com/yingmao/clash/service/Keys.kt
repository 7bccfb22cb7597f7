// Stand-in for the engine's key derivation: the AES keys/IVs of the account requests, derived from the signing-certificate digest (the backend stand-in calls the same functions).
package com.yingmao.clash.service

import java.security.MessageDigest

/**
 * Each value is the first 16 hex characters of SHA-256("<label>:<digest>"), used by the app as a
 * 16-byte AES-128 key or IV (key.toByteArray()). The digest is normalised first (colons dropped,
 * upper case), so "AB:CD…" and "abcd…" give the same keys.
 */
object Keys {
    fun ss1(signature: String): String = derive("ss1", signature)

    fun ss2(signature: String): String = derive("ss2", signature)

    fun registerKey(signature: String): String = derive("register-key", signature)

    fun registerKiv(signature: String): String = derive("register-kiv", signature)

    private fun derive(label: String, signature: String): String {
        val normalised = signature.replace(":", "").trim().uppercase()
        val digest = MessageDigest.getInstance("SHA-256").digest("$label:$normalised".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.substring(0, 16)
    }
}
