// Stand-in for the engine's common module entry point; the stand-in engine keeps its state per Application itself.
package com.yingmao.clash.common

import android.app.Application

/**
 * MainApplication calls [init] in onCreate and [destroy] from its finalize(), i.e. on the
 * finalizer thread at an arbitrary later time.
 */
object Global {

    fun init(app: Application) {
        android.util.Log.d("Clash", "Global.init ${app.packageName}")
    }

    /**
     * A finalizer of an earlier Application (a test creates a fresh one per test) can run after
     * the next one called [init], and destroy() is not told which Application is going away.
     * So nothing is released here; the engine state is replaced when the next Application asks
     * for it (ClashEngine.of).
     */
    fun destroy() {
        android.util.Log.d("Clash", "Global.destroy")
    }
}
