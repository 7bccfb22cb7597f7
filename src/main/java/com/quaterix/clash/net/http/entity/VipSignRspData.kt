/*
 * Payload with one optional integer, signGiftmins, which stays null when the JSON omits it.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class VipSignRspData(
    @SerializedName("signGiftmins")
    val signGiftmins: Int? = null
)
