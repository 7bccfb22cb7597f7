package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Recharge packages; success is "1000".
 */
data class RechargeInfoRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: RechargeInfoData? = null
) : BaseRsp
