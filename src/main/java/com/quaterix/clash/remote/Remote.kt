/*
 * Holds one Broadcasts instance per process, so all screens share one observer list and one
 * receiver.
 */
package com.quaterix.clash.remote

import com.quaterix.clash.app.MainApplication

object Remote {
    /**
     * Created on first use, which must come after MainApplication.onCreate.
     */
    val broadcasts: Broadcasts by lazy { Broadcasts(MainApplication.app) }
}
