package com.quaterix.clash.entity

import com.google.gson.annotations.SerializedName
import com.quaterix.clash.net.http.entity.BaseRsp

/**
 * Domain list of getDomain (its body arrives Base64-encoded).
 */
data class DomainRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: DomainData? = null
) : BaseRsp
