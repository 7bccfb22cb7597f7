package com.quaterix.clash.entity

import com.google.gson.annotations.SerializedName

/**
 * proxyPattern 0: proxy everything but the listed domains; otherwise proxy only the list.
 */
data class DomainData(
    @SerializedName("proxyPattern")
    val proxyPattern: Int? = null,
    @SerializedName("domain")
    val domain: List<String>? = null
)
