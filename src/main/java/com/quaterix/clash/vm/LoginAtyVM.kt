/*
 * Sends the encrypted login form for the login screen and runs the call through the base view
 * model's doAsync.
 */
package com.quaterix.clash.vm

import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService

class LoginAtyVM : PublicViewMode() {

    /**
     * Both arguments are already hex of the AES-encrypted login name and password; the answer is
     * published under LOGIN (LoginRsp). checkLogin comes from PublicViewMode.
     */
    fun login(usernameEncrypt: String, passwordEncrypt: String) {
        // A new proxy on each call reads the stored host now, so a host switch between attempts is
        // picked up.
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        // The key is phoneNumber whatever kind of login name was entered.
        val params = mutableMapOf(
            "phoneNumber" to usernameEncrypt,
            "password" to passwordEncrypt,
        )
        doAsync(HttpReqType.LOGIN) { api.login(params) }
    }
}
