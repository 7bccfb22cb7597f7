/*
 * Sends one page of the expense-record request: credentials come from the default MMKV store, the
 * page number from the shared PageInfo, and doAsync tags the call EXPENSES_RECORD, the type the
 * activity's callbacks filter on.
 */
package com.quaterix.clash.act

import com.quaterix.clash.base.BaseViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class ExpensesRecordVM : BaseViewMode() {
    fun getExpensesRecord(page : PageInfo) {
        val httpService =
        NetService.instances.createHttps(HttpApi::class.java)
        val remAcc : String =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken : String =
        MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userId : String =
        MMKV.defaultMMKV().decodeString("user_id")!!
        var params = HashMap<String,String>()
        params["phoneNumber"] = remAcc
        params["userId"] = userId
        params["phToken"] = phToken
        params["pageno"] = page.page.toString()
        // Must equal the 5 the activity compares against to detect the last page.
        params["pageSize"] = "5"
        doAsync (HttpReqType.EXPENSES_RECORD){
            httpService.phOrderList(params)
        }
    }
}
