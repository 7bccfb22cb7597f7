// Stand-in for the engine core's proxy entry of a proxy group.
package com.yingmao.clash.core.model

/**
 * [delay] is the last health-check delay in ms: 0 = not measured yet, [DELAY_FAILED] = the
 * connect failed.
 */
data class Proxy(val name: String, var delay: Int) {
    companion object {
        const val DELAY_FAILED = 65535
    }
}
