// Stand-in for the engine core's configuration override (one per Clash.OverrideSlot); only the proxy mode is overridable here.
package com.yingmao.clash.core.model

/** A null [mode] keeps the mode of the lower slot or of the profile. */
data class ConfigurationOverride(var mode: TunnelState.Mode? = null)
