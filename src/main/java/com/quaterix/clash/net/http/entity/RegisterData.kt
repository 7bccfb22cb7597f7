package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * The registered account's login name and id.
 */
data class RegisterData(
    @SerializedName("phoneNumber")
    val phoneNumber: String? = null,
    @SerializedName("userId")
    val userId: String? = null
)
