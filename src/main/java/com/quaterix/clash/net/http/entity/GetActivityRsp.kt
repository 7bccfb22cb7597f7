package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Activity list page (GetActivity); success is code 200, not 1000.
 */
data class GetActivityRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: GetActivityData? = null
) : BaseRsp
