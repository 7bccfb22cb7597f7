package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Password change reply; success is Int 1000.
 */
data class NormalRspChangePsw(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
