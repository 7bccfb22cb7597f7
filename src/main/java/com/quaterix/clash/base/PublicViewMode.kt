/*
 * A view model holding two network calls. checkLogin reads stored credentials from MMKV and sends
 * them through doAsync under CHECK_LOGIN. getServiceAclAndSet fetches the domain configuration
 * over an encoded-string client in GlobalScope and builds a rule list. That list starts with a
 * two-line mode header followed by each domain trimmed to a bare host string.
 */
package com.quaterix.clash.base

import com.quaterix.clash.entity.DomainRsp
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class PublicViewMode:BaseViewMode() {

    /**
     * Checks the stored login (written by the LOGIN handlers just before) and answers the account
     * state under CHECK_LOGIN (CheckLoginRsp, code 0 = ok).
     */
    fun checkLogin() {
        val kv = MMKV.defaultMMKV()
        val params = mutableMapOf(
            "phoneNumber" to kv.decodeString("remember_username", "")!!,
            "phToken" to kv.decodeString("ph_token", "")!!,
            "token" to kv.decodeString("token", "")!!,
            "userId" to kv.decodeString("user_id", "")!!,
        )
        // checkLogin uses the createHttps client, while getServiceAclAndSet uses
        // createHttpsEncodeStr to get responses decoded into DomainRsp.
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.CHECK_LOGIN) { api.checkLogin(params) }
    }

    fun getServiceAclAndSet(){
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        // GlobalScope is not tied to this view model, so the request keeps running after the view
        // model is cleared.
        GlobalScope.launch{
            val data = doAsyncEncodeStrBg(DomainRsp::class.java) { api.getDomain()}
            Logger.d("~~~~~! $data")
            data as DomainRsp
            val arrayList = arrayListOf<String>()
            // When proxyPattern is 0 the header is "[proxy_all]" then "[bypass_list]"; any other
            // value, including a missing data object, gives "[bypass_all]" then "[proxy_list]".
            if(data.data?.proxyPattern == 0){
                arrayList.add("[proxy_all]")
                arrayList.add("[bypass_list]")
            }else{
                arrayList.add("[bypass_all]")
                arrayList.add("[proxy_list]")
            }
            data.data?.domain?.forEach {domain->
                var domainFormat = domain
                Logger.d("domainFormat : $domainFormat")
                if(domainFormat.startsWith("https://www.",true)){
                    domainFormat = domainFormat.replaceFirst("https://www.","")
                    Logger.d("domainFormat 1 : $domainFormat")
                }else{
                    Logger.d("domainFormat 2 : $domainFormat")
                }
                if(domainFormat.endsWith("/")){
                    // Drops exactly one trailing character, so "a.com//" becomes "a.com/".
                    domainFormat = domainFormat.substring(0,domainFormat.lastIndex)
                    Logger.d("domainFormat 3 : $domainFormat")
                }

                Logger.d("domainFormat 11 : $domainFormat")
                arrayList.add(domainFormat)
            }
        }
    }

}
