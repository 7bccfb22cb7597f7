package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Packages on offer and the product name.
 */
data class RechargeInfoData(
    @SerializedName("grade")
    val grade: List<Grade>? = null,
    @SerializedName("customizedProduct")
    val customizedProduct: String? = null
)
