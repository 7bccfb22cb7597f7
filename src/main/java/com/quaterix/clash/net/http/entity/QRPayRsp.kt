package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * QR-code order reply; success is Int 1000.
 */
data class QRPayRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: QRPayData? = null
) : BaseRsp
