// Stand-in for the engine core's tunnel state model: its proxy-mode enum.
package com.yingmao.clash.core.model

data class TunnelState(val mode: Mode) {
    enum class Mode {
        Direct, Global, Rule
    }
}
