package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * One paid order or point-card payment. payType: 1 Alipay, 2 WeChat, 3 points, 4/5 mixed.
 */
data class ExpensesRecord(
    @SerializedName("orderNumber")
    val orderNumber: String? = null,
    @SerializedName("rechargeDays")
    val rechargeDays: Int? = null,
    @SerializedName("payType")
    val payType: Int? = null,
    @SerializedName("pointCard")
    val pointCard: String? = null,
    @SerializedName("rechargeDate")
    val rechargeDate: String? = null,
    @SerializedName("rechargeValidity")
    val rechargeValidity: String? = null,
    @SerializedName("actuallyPaid")
    val actuallyPaid: String? = null
)
