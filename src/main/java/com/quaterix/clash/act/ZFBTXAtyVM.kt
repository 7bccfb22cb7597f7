/*
 * Builds the form bodies for the withdrawal screen's two requests and runs each through doAsync.
 * Each request is tagged with an HttpReqType so the screen's observer can tell them apart. Both
 * bodies carry ph_token from MMKV, with an empty string as its default.
 */
package com.quaterix.clash.act

import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class ZFBTXAtyVM : PublicViewMode() {
    /**
     * phone is sent as phoneNumber, and the amount string is sent unchanged.
     */
    fun appRewardAmount(phone: String,rewardAmount:String,payAccount:String) {
        val httpApi = NetService.getInstances().createHttps(HttpApi::class.java)
        val map = mutableMapOf(
            "phoneNumber" to phone,
            "rewardAmount"  to rewardAmount,
            "payAccount"  to payAccount,
            "phToken"  to MMKV.defaultMMKV().decodeString("ph_token","")!!,
        )
        doAsync(HttpReqType.APPREWARDAMOUNT) {
            httpApi.appRewardAmount(map)
        }
    }

    fun appDataInfo(phone: String) {
        val map = mutableMapOf(
            "phoneNumber" to phone,
            "phToken"  to MMKV.defaultMMKV().decodeString("ph_token","")!!,
        )
        val httpApi = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.APPDATAINFO) {
            httpApi.appDataInfo(
                map
            )
        }
    }
}
