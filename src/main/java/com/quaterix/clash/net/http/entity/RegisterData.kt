package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * The registered account's login name.
 */
data class RegisterData(
    @SerializedName("phoneNumber")
    val phoneNumber: String? = null
)
