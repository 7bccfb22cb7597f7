// Stand-in for the engine core's proxy ordering used by queryProxyGroup.
package com.yingmao.clash.core.model

enum class ProxySort {
    /** The group's own order (the profile file's order). */
    Default,

    /** By proxy name. */
    Title,

    /** By measured delay, fastest first; not yet measured proxies last. */
    Delay
}
