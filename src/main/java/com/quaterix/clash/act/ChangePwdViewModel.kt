/*
 * Sends a password change request. The phone number and the old and new passwords come from the
 * caller, the token comes from MMKV, and osType is fixed to "android".
 */
package com.quaterix.clash.act

import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class ChangePwdViewModel : PublicViewMode() {

    fun changePwd(userName: String, newPwd: String,oldPwd:String) {

        // This uses the plain HTTPS service, not the encoded-string one used for the node list.
        val api = NetService.instances.createHttps(HttpApi::class.java)
        val phToken= MMKV.defaultMMKV().decodeString("ph_token","")!!
        val params = mutableMapOf(
                "phoneNumber" to userName,
                "newPassword" to newPwd,
                "oldPassword" to oldPwd,
                "phToken" to phToken,
                "osType" to "android"
        )
        // The CHANGE_PWD tag is what ChangePwdActivity checks before reading the reply as
        // NormalRspChangePsw.
        doAsync(HttpReqType.CHANGE_PWD) {
            api.changePwd(params)
        }
    }
}
