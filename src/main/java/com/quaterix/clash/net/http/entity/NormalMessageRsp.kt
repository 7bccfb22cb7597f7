package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Reply with a code and a message only; success is "1000".
 */
data class NormalMessageRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
