/*
 * Requests the list of airport nodes the user can switch to. The saved token and phone number are
 * read from the default MMKV store and put into a parameter map. The call on the encoded-string
 * HTTPS API then runs through the base class's doAsync helper under the GET_AIRNODES request type.
 */
package com.quaterix.clash.act

import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.log.Log

class ChangeNodeVM : PublicViewMode() {

    fun getNodes() {
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        val phToken=MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber=MMKV.defaultMMKV().decodeString("remember_username", "")!!

        val params = mutableMapOf(
                "phToken" to phToken,
                "phoneNumber" to phoneNumber
        )
    }

    /**
     * 获取切换节点
     */
    fun getAirNodes() {
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        // A missing key falls back to an empty string, so the request is still sent with blank
        // values instead of failing here.
        val phToken=MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber=MMKV.defaultMMKV().decodeString("remember_username", "")!!

        val params = mutableMapOf(
                "phToken" to phToken,
                "phoneNumber" to phoneNumber
        )
        Log.d("changeNode getAirportNode")
        // The request type tags the reply so observers can match it by reqType, as the password
        // screen does with CHANGE_PWD.
        doAsync(HttpReqType.GET_AIRNODES) {
            api.getAirportNode(params)
        }
    }
}
