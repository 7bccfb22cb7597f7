/*
 * Reads UI settings from private SharedPreferences on every access, so a value written to the same
 * file shows up on the next read.
 */
package com.quaterix.clash.util

import android.content.Context
import com.yingmao.clash.core.model.ProxySort

/**
 * UI preferences kept in the app's "ui_store" SharedPreferences, so they survive a restart.
 */
class UiStore(context: Context) {

    /**
     * MODE_PRIVATE restricts the file to this app.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Order of the proxies in a proxy group query. An unknown stored name falls back to
     * ProxySort.Default.
     */
    val proxySort: ProxySort
        get() {
            val name = prefs.getString(KEY_PROXY_SORT, null)
            // Names must match exactly and with the same case, so "default" would not match
            // Default; a missing key (null) also falls back.
            return ProxySort.values().firstOrNull { it.name == name } ?: ProxySort.Default
        }

    companion object {
        private const val PREFS_NAME = "ui_store"
        private const val KEY_PROXY_SORT = "proxy_sort"
    }
}
