// Stand-in for the engine's common module entry point: remembers the Application the stand-in engine works for.
package com.yingmao.clash.common

import android.app.Application

/**
 * Holds the running Application. MainApplication calls [init] in onCreate and [destroy] from its
 * finalize(), i.e. on the finalizer thread at an arbitrary later time.
 */
object Global {

    @Volatile
    var application: Application? = null
        private set

    fun init(app: Application) {
        application = app
    }

    /**
     * A finalizer of an earlier Application (a test creates a fresh one per test) can run after
     * the next one called [init], and destroy() is not told which Application is going away.
     * So nothing is released here; the per-Application engine state is dropped with its
     * Application (weak keys).
     */
    fun destroy() {
        android.util.Log.d("Clash", "Global.destroy")
    }
}
