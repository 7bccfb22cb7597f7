/*
 * Holds a response body made of a code, a message, a string data field and an mwebUrl string.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class WXPayRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: String? = null,
    @SerializedName("mwebUrl")
    val mwebUrl: String? = null,
    @SerializedName("message")
    val message: String? = null
): BaseRsp
