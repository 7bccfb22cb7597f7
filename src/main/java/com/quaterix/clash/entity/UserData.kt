package com.quaterix.clash.entity

import com.google.gson.annotations.SerializedName

/**
 * The account state of a login check. vpnExpireTime is epoch milliseconds; expired is the
 * server's own verdict on it.
 */
data class UserData(
    @SerializedName("userId")
    val userId: String? = null,
    @SerializedName("phoneNumber")
    val phoneNumber: String? = null,
    @SerializedName("expired")
    val expired: Boolean? = null,
    @SerializedName("isPerfect")
    val isPerfect: Boolean? = null,
    @SerializedName("vpnExpireTime")
    val vpnExpireTime: Long? = null,
    @SerializedName("userCommand")
    val userCommand: String? = null
)
