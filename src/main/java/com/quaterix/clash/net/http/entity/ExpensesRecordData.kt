package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Records of one page, newest first.
 */
data class ExpensesRecordData(
    @SerializedName("expensesRecords")
    val expensesRecords: MutableList<ExpensesRecord>? = null
)
