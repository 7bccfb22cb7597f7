// Stand-in for the engine core's entry object: only its override-slot enum is used by the app.
package com.yingmao.clash.core

object Clash {
    /** Persist survives for the engine's lifetime; Session is the per-connection layer over it. */
    enum class OverrideSlot {
        Persist, Session
    }
}
