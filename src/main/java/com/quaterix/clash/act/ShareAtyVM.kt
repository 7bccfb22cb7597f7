/*
 * Requests share info for a phone number plus the stored ph_token through doAsync, tagged
 * HttpReqType.APPSHAREINFO.
 */
package com.quaterix.clash.act

import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class ShareAtyVM : PublicViewMode() {
    fun share(phone: String) {
        val api = NetService.instances.createHttps(HttpApi::class.java)
        // A missing token decodes to an empty string, so the request is still sent.
        val token: String = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val map = mutableMapOf("phoneNumber" to phone, "phToken" to token)
        doAsync(HttpReqType.APPSHAREINFO) { api.appShareInfo(map) }
    }

}
