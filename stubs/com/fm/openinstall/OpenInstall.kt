// Stand-in for the OpenInstall install-attribution (ad) SDK, which is not served: init reports nothing anywhere.
package com.fm.openinstall

import android.content.Context

object OpenInstall {

    @JvmStatic
    fun init(context: Context) {
    }
}
