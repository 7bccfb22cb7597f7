package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Tokens of a login; all three are stored as strings.
 */
data class LoginData(
    @SerializedName("vpnToken")
    val vpnToken: String? = null,
    @SerializedName("phToken")
    val phToken: String? = null,
    @SerializedName("userId")
    val userId: String? = null
)
