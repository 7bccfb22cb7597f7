/*
 * Holds the fixed log tag and the one profile name that NewMainActivity matches to reuse its
 * subscription profile.
 */
package com.quaterix.clash.conf

import android.content.Context

object Conf {
    const val TAG = "QuaterixClash"

    private const val CLASH_CONF_NAME = "quaterix_sub"

    /**
     * Name of the app's subscription profile; the same for every context, null included.
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun getClashConfName(context: Context?): String = CLASH_CONF_NAME
}
