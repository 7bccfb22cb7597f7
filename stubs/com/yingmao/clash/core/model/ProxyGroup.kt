// Stand-in for the engine core's proxy group snapshot returned by IClashManager.queryProxyGroup.
package com.yingmao.clash.core.model

/** [now] is the member currently in use (the selection of a select group); "" when the group is empty or unknown. */
data class ProxyGroup(val name: String, val type: String, val now: String, val proxies: List<Proxy>)
