package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Code sending, binding and withdrawal replies; success is Int 1000.
 */
data class GetSMSCodeRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
