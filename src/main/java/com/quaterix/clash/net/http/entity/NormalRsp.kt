package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Reply whose data is plain text, e.g. the point balance; success is "1000".
 */
data class NormalRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: String? = null
) : BaseRsp
