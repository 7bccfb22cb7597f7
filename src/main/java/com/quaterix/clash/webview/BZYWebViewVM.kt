/*
 * Asks the server for a WeChat payment's status by trade number, sending the remembered username
 * as phoneNumber along with the stored ph_token. The request map and API are built at once, but
 * the call itself is handed to the base class's doAsyncDelay with a 2000 ms delay and the
 * APP_WX_PAY_STATUS tag.
 */
package com.quaterix.clash.webview

import com.quaterix.clash.base.BaseViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class BZYWebViewVM : BaseViewMode(){

    fun wxCheckPayStatus(outTradeNo:String){
        // Missing keys fall back to empty strings rather than null.
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val ph_token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val hashMap = hashMapOf("phoneNumber" to phoneNumber, "outTradeNo" to outTradeNo,"phToken" to ph_token)
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsyncDelay(HttpReqType.APP_WX_PAY_STATUS,2000L) {
            api.pcPayStatus(hashMap)
        }
    }
}
