package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Login reply; success is "1000" with the tokens in data.
 */
data class LoginRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: LoginData? = null
) : BaseRsp
