package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * One page of expense records (phOrderList); success is "1000".
 */
data class ExpensesRecordRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: ExpensesRecordData? = null
) : BaseRsp
