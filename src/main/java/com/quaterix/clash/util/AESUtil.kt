/*
 * Runs AES in CBC mode with PKCS5 padding. encrypt uses the two shared strings as key and IV,
 * decrypt reverses their uppercase hex output, and RegisterEncrypt takes any key and IV. It can
 * also list hex digests of an installed package's signing certificates. encrypt and decrypt read
 * KEY2 and IV2 on every call, so both must be assigned before either runs.
 */
package com.quaterix.clash.util

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128/CBC/PKCS5 for the account requests. KEY2/IV2 are set by SplashActivity from the keys the
 * engine derives from the signing certificate.
 */
object AESUtil {
    /**
     * Its UTF-8 bytes are the AES key, so they must be 16, 24 or 32 bytes long.
     */
    var KEY2: String = ""
    /**
     * Its UTF-8 bytes are the CBC IV, which must be exactly 16 bytes.
     */
    var IV2: String = ""

    /** Hex digests (algorithm such as "SHA256") of the package's signing certificates. */
    @Suppress("DEPRECATION")
    fun getSingInfo(context: Context, packageName: String, algorithm: String): List<String> = try {
        val info = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        // Turns names like "SHA256" into the JDK's "SHA-256"; "SHA-256" or "MD5" pass through
        // unchanged.
        val digest = MessageDigest.getInstance(algorithm.replace(Regex("^SHA(\\d)"), "SHA-$1"))
        // One digest per signature; digest() resets the MessageDigest, so reusing it across the
        // loop is sound.
        info.signatures.orEmpty().map { byteArrayToHexStr(digest.digest(it.toByteArray())) }
    } catch (e: Exception) {
        // A missing package or an unknown algorithm yields an empty list instead of an exception.
        emptyList()
    }

    fun encrypt(content: String?): ByteArray = RegisterEncrypt(content, KEY2, IV2)

    fun RegisterEncrypt(content: String?, key: String, iv: String): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        // A null content is encrypted as an empty string, which PKCS5 still pads to one full
        // 16-byte block.
        return cipher.doFinal(content.orEmpty().toByteArray())
    }

    /** Reverses byteArrayToHexStr(encrypt(content)), as kept for the remembered password. */
    fun decrypt(hex: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY2.toByteArray(), "AES"), IvParameterSpec(IV2.toByteArray()))
        // Reads the hex two characters at a time, so "4F" becomes one byte, then decodes the
        // plaintext as UTF-8.
        return String(cipher.doFinal(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
    }

    /**
     * %02X prints two uppercase digits per byte and treats the byte as unsigned, so -1 prints as
     * FF.
     */
    fun byteArrayToHexStr(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}
