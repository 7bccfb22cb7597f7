// Stand-in for the service module's profile model (a subscription), kept as JSON by the stand-in engine.
package com.yingmao.clash.service.model

import java.util.UUID

/**
 * [source] is the subscription URL; [interval] is the update interval in ms (0 = none). Every
 * parameter has a default so Gson can build it through the no-argument constructor.
 */
data class Profile(
    val name: String = "",
    val uuid: UUID = UUID(0L, 0L),
    val type: Type = Type.Url,
    val source: String = "",
    val interval: Long = 0L,
    val active: Boolean = false,
) {
    enum class Type {
        Url
    }
}
