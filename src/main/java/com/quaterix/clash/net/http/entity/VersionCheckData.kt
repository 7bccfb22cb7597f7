/*
 * Holds an upgrade-check reply made of two flags and two optional strings.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Missing flags read as false and missing strings as null.
 */
data class VersionCheckData(
    @SerializedName("isUpgrade")
    val isUpgrade : Boolean = false,
    @SerializedName("isForce")
    val isForce : Boolean = false,
    @SerializedName("versionPath")
    val versionPath : String?=null, //升级地址
    @SerializedName("illustrate")
    val illustrate : String?=null, //升级说明
)
