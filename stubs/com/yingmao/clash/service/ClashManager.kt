// Stand-in for the service module's engine-control client: key derivation plus proxy groups, health checks, overrides and selectors of the in-process stand-in engine.
package com.yingmao.clash.service

import android.content.Context
import com.yingmao.clash.core.Clash
import com.yingmao.clash.core.model.ConfigurationOverride
import com.yingmao.clash.core.model.ProxyGroup
import com.yingmao.clash.core.model.ProxySort
import com.yingmao.clash.service.remote.IClashManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every instance of one Application works on the same [ClashEngine]. The suspend members move to
 * Dispatchers.IO, so a caller on the main thread is not blocked by file or socket work.
 */
class ClashManager(context: Context) : IClashManager {
    private val engine = ClashEngine.of(context)

    override fun getSS1(s: String): String = Keys.ss1(s)

    override fun getSS2(s: String): String = Keys.ss2(s)

    override fun getRegisterKey(s: String): String = Keys.registerKey(s)

    override fun getRegisterKiv(s: String): String = Keys.registerKiv(s)

    override suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> =
        withContext(Dispatchers.IO) { engine.queryProxyGroupNames(excludeNotSelectable) }

    override suspend fun healthCheck(group: String) {
        withContext(Dispatchers.IO) { engine.healthCheck(group) }
    }

    override suspend fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup =
        withContext(Dispatchers.IO) { engine.queryProxyGroup(name, proxySort) }

    override suspend fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride =
        withContext(Dispatchers.IO) { engine.queryOverride(slot) }

    override suspend fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) {
        withContext(Dispatchers.IO) { engine.patchOverride(slot, configuration) }
    }

    override suspend fun patchSelector(group: String, name: String): Boolean =
        withContext(Dispatchers.IO) { engine.patchSelector(group, name) }
}
