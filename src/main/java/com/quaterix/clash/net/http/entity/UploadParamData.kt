package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 *@Description:  上传数据结果
 */

data class UploadParamData(
    @SerializedName("code")
    val code : Int,
    @SerializedName("message")
    val message : String,
    @SerializedName("data")
    val data : ParamData?
    )
