/*
 * Carries a payment order: its fee, trade number, recharge days, user id, pay URL and list of
 * PayType entries.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Only payUrl and payType are var, so they can be reassigned after parsing.
 */
data class Trade(
    @SerializedName("payUrl")
    var payUrl: String? = null,
    @SerializedName("payType")
    var payType: List<PayType>? = null,
    @SerializedName("totalFee")
    val totalFee: String? = null,
    @SerializedName("outTradeNo")
    val outTradeNo: String? = null,
    @SerializedName("rechargeDays")
    val rechargeDays: String? = null,
    @SerializedName("userId")
    val userId: String? = null
){
    /**
     * The payType list is left out of this string.
     */
    override fun toString(): String {
        return "Trade(totalFee=$totalFee, outTradeNo=$outTradeNo, rechargeDays=$rechargeDays, userId=$userId,payUrl=$payUrl)"
    }
}
