package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * A way to pay an order: payModel 10 aggregate / 11 quick, payType 1 Alipay / 2 WeChat.
 */
data class PayType(
    @SerializedName("payModel")
    val payModel: Int? = null,
    @SerializedName("payType")
    val payType: Int? = null,
    @SerializedName("payChannel")
    val payChannel: String? = null,
    @SerializedName("payParam")
    val payParam: String? = null
)
