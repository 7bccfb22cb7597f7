package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * One page of activities; a page shorter than the requested size is the last.
 */
data class GetActivityPage(
    @SerializedName("list")
    val list: MutableList<Activity_>? = null
)
