package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Order status reply of codePayStatus; Int 1000 = paid.
 */
data class QRPayStatusRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
