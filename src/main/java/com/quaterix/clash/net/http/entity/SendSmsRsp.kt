/*
 * Maps an SMS-sending reply to a BaseRsp; data stays an untyped Gson JsonObject rather than a
 * bound class.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class SendSmsRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: JsonObject? = null,
    @SerializedName("message")
    val message: String? = null
):BaseRsp
