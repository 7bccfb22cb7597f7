/*
 * Holds the data payload of AppDataInfoRsp, with the reward total kept as text.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppDataInfoData(

    @SerializedName("dataGiftdays")
    val dataGiftdays: Int? = null,

    @SerializedName("rewardTotalAmount")
    val rewardTotalAmount: String? = ""
)
