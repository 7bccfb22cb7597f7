package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Envelope of the activity page inside GetActivityRsp.
 */
data class GetActivityData(
    @SerializedName("data")
    val data: GetActivityPage? = null
)
