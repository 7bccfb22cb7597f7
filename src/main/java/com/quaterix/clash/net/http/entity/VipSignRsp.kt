/*
 * Holds a response body made of a code, a message and a VipSignRspData payload, with annotations
 * for both Gson and kotlinx.serialization.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a JSON key that is absent decodes as null.
 */
@Serializable
data class VipSignRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val `data`: VipSignRspData? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
