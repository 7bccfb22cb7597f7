package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * 检测新版本
 */
data class AppVersionCheckRsp(

    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val data: VersionCheckData? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
