/*
 * Sends a registration request by running HttpApi's registerByEncryption with the caller's
 * parameter map through the inherited doAsync, tagged HttpReqType.REGISTER.
 */
package com.quaterix.clash.act

import android.util.Log
import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService

class RegisterAtyVM : PublicViewMode() {
    fun registerByEncryption(params: Map<String, String>) {
                 Log.e("data","register ....")
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.REGISTER) { api.registerByEncryption(params) }
    }

}
