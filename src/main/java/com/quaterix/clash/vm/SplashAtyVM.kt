/*
 * Each method builds a new HttpApi proxy against the current stored host and runs one account call
 * through doAsync. Both register paths report under the same REGISTER type, so the screen handles
 * their replies alike.
 */
package com.quaterix.clash.vm

import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService

/**
 * The first-run account steps of the splash screen: register the device, log in, and (from
 * PublicViewMode) check the login.
 */
class SplashAtyVM : PublicViewMode() {

    /** Plain register form (phoneNumber, password, checkPassword, id, clientIp, from) → REGISTER. */
    fun register(params: MutableMap<String, String>) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        // params is sent as given; the caller decides the field set.
        doAsync(HttpReqType.REGISTER) { api.register(params) }
    }

    /** One key "data": hex of the register-key-encrypted JSON body → REGISTER (RegisterRsp). */
    fun registerByEncryption(params: MutableMap<String, String>) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        // Shares REGISTER with the plain form, so an observer cannot tell which path produced the
        // reply.
        doAsync(HttpReqType.REGISTER) { api.registerByEncryption(params) }
    }

    /** Hex of the AES-encrypted login name and password → LOGIN (LoginRsp). */
    fun login(ac1: String, ac2: String) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        // Same keys as LoginAtyVM.login, so the server receives the same form from both screens.
        val params = mutableMapOf("phoneNumber" to ac1, "password" to ac2)
        doAsync(HttpReqType.LOGIN) { api.login(params) }
    }
}
