/*
 * Holds the share text and share URL, both nullable and defaulting to null.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppShareInfoData(

    @SerializedName("shareInfo")
    val shareInfo: String? = null,
    @SerializedName("shareUrl")
    val shareUrl: String? = null
)
