/*
 * Wraps the two account-binding requests used by BandPhoneActivity. Each method builds an HttpApi
 * client and runs its call through doAsync, tagged with a request type that the activity uses to
 * tell the results apart.
 */
package com.quaterix.clash.act

import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService

class BandphoneAtyVM : PublicViewMode() {

    fun getSMSCode(phone: String) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val kv = mutableMapOf(
            "phoneNumber" to phone
        )
        doAsync(HttpReqType.GETSMSCODE) {
            api.appDataSMSCode(kv)
        }
    }

    fun bandPhone(params: Map<String, String>) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.APPDATAALTER) {
            api.appDataAlter(params)
        }
    }
}
