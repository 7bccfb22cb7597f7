/*
 * Wraps a code, message and AppShareInfoData payload, with every field defaulting to null.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppShareInfoRsp(

    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val data: AppShareInfoData? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
