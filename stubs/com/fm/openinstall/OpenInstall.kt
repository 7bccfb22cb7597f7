// Stand-in for the OpenInstall install-attribution (ad) SDK, which is not served: init only remembers that it was called.
package com.fm.openinstall

import android.content.Context

object OpenInstall {

    /** True once [init] was called; nothing is reported anywhere. */
    @Volatile
    var isInitialized: Boolean = false
        private set

    @JvmStatic
    fun init(context: Context) {
        isInitialized = true
    }
}
