/*
 * Requests the account's app data: appDataInfo sends the phone number and the saved ph_token
 * through HttpApi on an HTTPS service inside doAsync with APPDATAINFO, and MineFragment observes
 * statusData for the result.
 */
package com.quaterix.clash.fragment.mine

import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class MineViewModel : PublicViewMode() {

    fun appDataInfo(phone: String) {
        val params = mutableMapOf<String, String>()
        params["phoneNumber"] = phone
        params["phToken"] = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val service = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.APPDATAINFO) {
            service.appDataInfo(params)
        }
    }
}
