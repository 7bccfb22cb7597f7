/*
 * Sends one page of the activity list, identified by the stored login name and ph_token, through
 * doAsync, which runs the call off the main thread.
 */
package com.quaterix.clash.act

import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class ActivityAtyVM : PublicViewMode() {

    /**
     * Asks for the page pageInfo points at, 5 per page (ActivityActivity ends paging on a shorter
     * page); the answer is published under GetActivity (GetActivityRsp, code 200 = ok).
     */
    fun getActivity(pageInfo: PageInfo) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val kv = MMKV.defaultMMKV()
        val params = mutableMapOf(
            "phoneNumber" to kv.decodeString("remember_username", "")!!,
            "phToken" to kv.decodeString("ph_token", "")!!,
            "pageno" to pageInfo.page.toString(),
            "pageSize" to "5",
        )
        // The parameter map is built before the block, so the page number is fixed when the call
        // is made, even if pageInfo advances afterwards.
        doAsync(HttpReqType.GetActivity) { api.getActivity(params) }
    }
}
