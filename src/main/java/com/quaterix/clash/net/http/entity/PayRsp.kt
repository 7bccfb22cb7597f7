package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Order reply (pay, orderPayment); success is "1000" with the order in data.
 */
data class PayRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: Trade? = null
) : BaseRsp
