package com.quaterix.clash.entity

import com.google.gson.annotations.SerializedName
import com.quaterix.clash.net.http.entity.BaseRsp

/**
 * Login check reply: success is Int 0 (not 1000) and the message key is "msg".
 */
data class CheckLoginRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("data")
    val data: UserData? = null
) : BaseRsp
