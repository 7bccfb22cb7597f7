/*
 * Gives Java and Kotlin callers static access to the application context and to the login name
 * format check.
 */
package com.quaterix.clash.util

import android.content.Context
import com.quaterix.clash.app.MainApplication

object CommonUtils {

    /**
     * 6 to 64 letters, digits or . _ + @ -: fits the 8-hex-char device ids SplashActivity
     * registers, 11-digit phone numbers and the e-mail addresses Utils.isEmail accepts; blanks,
     * spaces and other characters fail.
     */
    private val USERNAME_REGEX = Regex("^[A-Za-z0-9_.+@-]{6,64}$")

    /**
     * The Application, set in MainApplication.onCreate; calling this before then throws.
     */
    @JvmStatic
    fun getApp(): Context = MainApplication.app

    /**
     * Matches the whole string: "ab c" fails on the space and "12345" on length.
     */
    @JvmStatic
    fun checkUsername(username: String): Boolean = USERNAME_REGEX.matches(username)
}
