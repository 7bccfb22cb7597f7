/*
 * Holds one activity record read from JSON by Gson, with each property bound to the key named in
 * its SerializedName annotation.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Only clientTypeArray, startTime and endTime may be null, and clientTypeArray is typed Any? so it
 * accepts any JSON value.
 */
data class Activity_(

    @SerializedName("id")
    val id: Int,

    @SerializedName("title")
    val title: String,

    @SerializedName("content")
    val content: String,

    @SerializedName("awardDay")
    val awardDay: Int,

    @SerializedName("vipRule")
    val vipRule: Int,

    @SerializedName("status")
    val status: Int,

    @SerializedName("redirectLink")
    val redirectLink: String,

    @SerializedName("copyContent")
    val copyContent: String,

    @SerializedName("clientType")
    val clientType: String,

    @SerializedName("clientTypeArray")
    val clientTypeArray: Any?,

    @SerializedName("startTime")
    val startTime: String?,

    @SerializedName("endTime")
    val endTime: String?,

    @SerializedName("createTime")
    val createTime: String
)
