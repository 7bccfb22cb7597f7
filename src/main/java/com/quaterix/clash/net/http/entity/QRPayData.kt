package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * The QR payload and its order number.
 */
data class QRPayData(
    @SerializedName("code_url")
    val code_url: String? = null,
    @SerializedName("outTradeNo")
    val outTradeNo: String? = null
)
