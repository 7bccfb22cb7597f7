/*
 * Sends the two password-reset requests, a code request and a password change, each through an
 * HTTPS API built per call and run by doAsync under its own HttpReqType.
 */
package com.quaterix.clash.act

import com.quaterix.clash.base.BaseViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.yingmao.clash.common.log.Log

class ForGetPwdVM:BaseViewMode() {



    fun phChangeForget(phoneNum:String,newPwd:String,checkPwd:String,smsCode:String){
        val api = NetService.instances.createHttps(HttpApi::class.java)
        val map = hashMapOf("phoneNumber" to phoneNum,"newPassword" to newPwd,"checkPassword" to checkPwd,"SMSCode" to smsCode)
        // Subtracting keys builds a new map, so the log shows only phoneNumber while the request
        // keeps all four fields.
        Log.d("phChangeForget params==>${map - "newPassword" - "checkPassword" - "SMSCode"}")
        doAsync(HttpReqType.ChangeForget){api.phChangeForget(map)}
    }
    fun phPwdSMSCode(phoneNum: String){
        val api = NetService.instances.createHttps(HttpApi::class.java)
        val map = hashMapOf("phoneNumber" to phoneNum)
        doAsync(HttpReqType.PwdSMSCode){api.phPwdSMSCode(map)}
    }





}
