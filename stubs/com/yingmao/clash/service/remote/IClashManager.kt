// Stand-in for the service module's engine-control interface: key derivation, proxy groups, health checks, overrides, selectors.
package com.yingmao.clash.service.remote

import com.yingmao.clash.core.Clash
import com.yingmao.clash.core.model.ConfigurationOverride
import com.yingmao.clash.core.model.ProxyGroup
import com.yingmao.clash.core.model.ProxySort

interface IClashManager {
    /** AES key for the account requests, from the signing-certificate digest. Not suspend: called on the main thread. */
    fun getSS1(s: String): String

    /** AES IV for the account requests. */
    fun getSS2(s: String): String

    /** AES key for the registration request. */
    fun getRegisterKey(s: String): String

    /** AES IV for the registration request. */
    fun getRegisterKiv(s: String): String

    /** Group names in profile order; in Global mode "GLOBAL" comes first. */
    suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>

    /** Measures the delay of every proxy in [group]; returns when all are measured. */
    suspend fun healthCheck(group: String)

    suspend fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup

    suspend fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride

    suspend fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride)

    /** false when the group is unknown or not selectable, or [name] is not one of its members. */
    suspend fun patchSelector(group: String, name: String): Boolean
}
