// Stand-in for the engine core's proxy entry of a proxy group.
package com.yingmao.clash.core.model

/**
 * [type] is the profile's type string (ss, vmess, trojan, ... or select, url-test, ... for a
 * nested group; direct/reject for the built-ins). [delay] is the last health-check delay in ms:
 * 0 = not measured yet, [DELAY_FAILED] = the connect failed.
 */
data class Proxy(val name: String, val type: String, var delay: Int) {
    companion object {
        const val DELAY_FAILED = 65535
    }
}
