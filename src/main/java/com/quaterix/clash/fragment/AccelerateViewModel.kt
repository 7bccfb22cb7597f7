/*
 * Fetches node lists and an upgrade check through the inherited doAsync helper, tagging each
 * request with an HttpReqType, and separately turns a subscription URL into ClashNodebBean
 * objects. getAirNodes and appCheck read the phone token and remembered username from the default
 * MMKV store, put them in a parameter map and pass a service call to doAsync. get_Node_Other
 * instead runs a synchronous OkHttp call on the caller's thread, reads traffic and expiry figures
 * from the subscription-userinfo header, then loads the YAML body and converts each proxies entry
 * to a ClashNodebBean. It reports the outcome only through the AsyncCallBackListener and returns
 * nothing.
 */
package com.quaterix.clash.fragment

import com.google.gson.Gson
import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.entity.ClashNodebBean
import com.quaterix.clash.listener.AsyncCallBackListener
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.log.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.math.BigDecimal

class AccelerateViewModel : PublicViewMode() {

    // 只组装请求参数，不发起请求
    fun getNodes() {
        val service =
            NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val t = MMKV.defaultMMKV().decodeString("ph_token")
        val un = MMKV.defaultMMKV().decodeString("remember_username")
        val map = mutableMapOf("phToken" to t, "phoneNumber" to un)
    }

    fun getAirNodes() {

        val service =
            NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        // With an empty-string default, a missing key yields an empty value in the map rather than
        // a null.
        val t = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val un = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        val map = mutableMapOf<String, String>()
        map.let {
            it["phToken"] = t
            it["phoneNumber"] = un
        }

        Log.d("acc getAirportNode")
        // The lambda captures map, so the request carries whatever the map holds when doAsync runs
        // the block.
        doAsync(HttpReqType.GET_AIRNODES) {
            service.getAirportNode(map)
        }
    }

    fun appCheck() {
        val service =
            NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val t = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val un = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        val map = mutableMapOf<String, String>()
        map["phToken"] = t
        map["phoneNumber"] = un
        map["versionNo"] = "2002"
        map["versionType"] = "1"
        // Subtracting the key logs a new map without the token; map itself keeps phToken for the
        // request.
        Log.d("appCheck==>${map - "phToken"}")
        doAsync(HttpReqType.App_VERION_CHECK) {
            service.appUpgrade(map)
        }
    }

    /**
     * 感知GET的机场返回的数据，再进行解析转化
     */
    suspend fun get_Node_Other(url: String, callBackListener:AsyncCallBackListener) {
        try {
            Log.d("get_Node_Other start")
            // A new OkHttpClient is built on each call, so no connection pool or cache is shared
            // with other calls.
            val client = OkHttpClient()

            val request =
                Request.Builder().url(url).header("User-Agent","ClashforWindows/0.19.23").build()
            // Without a successful status and a subscription-userinfo header, or without proxies,
            // faild is called back, and err on an exception; use closes the response on every path.
            client.newCall(request).execute().use { response ->

                if(response.isSuccessful && response.headers["subscription-userinfo"] != null){

                    // 首先返回获取节点的meta数据信息，上传下载，过期时间，流量总数
                    val subscriptionUserinfoStr = response.headers["subscription-userinfo"]
                    // Each figure stays 0 when its key is absent or its value is empty.
                    var upload = 0L
                    var download = 0L
                    var total = 0L
                    var expire = 0L
                    if (response.isSuccessful && subscriptionUserinfoStr != null) {
                        //upload=2321456321; download=7427256302; total=9663679922176; expire=31512345600

                        val split = subscriptionUserinfoStr.split(";")
                        // Parts are matched with contains rather than equality, so the leading
                        // space left after splitting on ";" does no harm. An empty part is
                        // skipped, because the contains checks fail before index 1 is read. A part
                        // such as "upload" with no "=" throws on splitChid[1], and the outer catch
                        // then calls err.
                        for (s in split) {
                            val splitChid = s.split("=")
                            if (splitChid[0].contains("upload") && splitChid[1].isNotEmpty()) {
                                // longValueExact throws on a fraction or a value beyond the Long
                                // range; the outer catch then calls err.
                                upload = BigDecimal(splitChid[1]).longValueExact()  //因为会传递一串数字，比较长估计会超过int范围，需要BigDecimal
                            } else if (splitChid[0].contains("download") && splitChid[1].isNotEmpty()) {
                                download = BigDecimal(splitChid[1]).longValueExact()
                            } else if (splitChid[0].contains("total") && splitChid[1].isNotEmpty()) {
                                total = BigDecimal(splitChid[1]).longValueExact()
                            } else if (splitChid[0].contains("expire") && splitChid[1].isNotEmpty()) {
                                // expire is taken as seconds, possibly fractional, and stored in
                                // milliseconds, for example "12.5" becomes 12500. A non-numeric
                                // value throws NumberFormatException and ends in err.
                                expire = (splitChid[1].toDouble() * 1000).toLong()
                            }
                        }

                        Log.d("upload==>$upload, download==>$download, total==>$total, expire==>$expire")


                    } else {
                        //如果response有问题，回调失败
                        callBackListener.faild(response)
                        return
                    }

                    // The body can be read only once, so the whole text is read into string before
                    // parsing.
                    val body = response.body
                    body?.let {
                        val string = body.string()
                        // SafeConstructor builds only standard types such as maps, lists, strings
                        // and numbers, never arbitrary classes.
                        val yaml = Yaml(SafeConstructor(LoaderOptions()))
                        val objectJson = yaml.load<Map<String, Any>>(string)
                        val proxies = objectJson["proxies"]
                        // If the document has no "proxies" key, faild is called instead of suc.
                        if (proxies == null) callBackListener.faild(response)
                        proxies?.let {
                            // If proxies is not a list, this cast throws and the outer catch calls
                            // err.
                            val proxiesList = (proxies as ArrayList<Map<String, Any>>)
                            val gson = Gson()
                            val list = ArrayList<ClashNodebBean>()
                            for (any in proxiesList) {
                                // Each entry goes through JSON so that Gson maps the YAML keys
                                // onto ClashNodebBean fields by name.
                                val json = gson.toJson(any)
                                val fromJson = gson.fromJson(json, ClashNodebBean::class.java)
                                list.add(fromJson)
                            }

                            callBackListener.suc(list)
                        }
                        return
                    }

                }
                callBackListener.faild(response)

            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("e==>${e.localizedMessage}")
            // localizedMessage can be null, so toString() supplies the message then.
            callBackListener.err(e.localizedMessage ?: e.toString(), e)

        }
    }


}
