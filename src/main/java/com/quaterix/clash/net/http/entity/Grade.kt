package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * A recharge package; amount and prices are yuan as text, days the VIP days it buys.
 */
data class Grade(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("amount")
    val amount: String? = null,
    @SerializedName("originalPrice")
    val originalPrice: String? = null,
    @SerializedName("days")
    val days: Int? = null,
    @SerializedName("monthlyAmount")
    val monthlyAmount: String? = null
)
