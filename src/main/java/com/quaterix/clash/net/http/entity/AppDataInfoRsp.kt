/*
 * Wraps a code, message and AppDataInfoData payload, with every field defaulting to null.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppDataInfoRsp(

    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val data: AppDataInfoData? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
