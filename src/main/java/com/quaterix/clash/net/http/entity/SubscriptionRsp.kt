/*
 * Maps a subscription reply to a BaseRsp; its text key is msg rather than message.
 */
package com.quaterix.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * An absent data key leaves data as an empty string.
 */
class SubscriptionRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("data")
    val data: String = ""
) :BaseRsp{
    override fun toString(): String {
        return "SubscriptionRsp(msg=$msg, code=$code, data=$data)"
    }
}
