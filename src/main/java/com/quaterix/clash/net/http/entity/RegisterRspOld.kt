/*
 * Maps a registration reply's JSON keys to nullable string fields, typed as a BaseRsp.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * An absent key leaves its field null.
 */
data class RegisterRspOld(
    @SerializedName("validityPeriod")
    val validityPeriod: String? = null,
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("userid")
    val userid: String? = null
) :BaseRsp
