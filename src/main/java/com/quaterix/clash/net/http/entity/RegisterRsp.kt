package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Register reply: "10000" registered, "20062" name taken; data names the account.
 */
data class RegisterRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: RegisterData? = null
) : BaseRsp
