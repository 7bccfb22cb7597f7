/*
 * Each public method builds its form of string pairs and hands the call to doAsync under its own
 * request type, which is how the shared observer tells the replies apart. All but the two lookups
 * start from account(), which is read fresh from MMKV on every call. The order methods are linked
 * by data: pay answers with a Trade, whose outTradeNo orderPayment and the two status checks send
 * back.
 */
package com.quaterix.clash.fragment.recharge

import com.quaterix.clash.base.PublicViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.NetService
import com.quaterix.clash.net.http.entity.Grade
import com.quaterix.clash.net.http.entity.Trade
import com.tencent.mmkv.MMKV

/**
 * Requests of the recharge tab. The account is identified by the remembered username and
 * ph_token, like the other view models; checkLogin comes from PublicViewMode.
 */
class RechargeViewModel : PublicViewMode() {

    /**
     * A service handle is made per request and taken before doAsync, so the block only performs
     * the call.
     */
    private fun api() = NetService.getInstances().createHttps(HttpApi::class.java)

    /**
     * A new map each time, so the keys a method adds never leak into another request.
     */
    private fun account(): MutableMap<String, String> {
        val kv = MMKV.defaultMMKV()
        return mutableMapOf(
            "phoneNumber" to kv.decodeString("remember_username", "")!!,
            "phToken" to kv.decodeString("ph_token", "")!!,
            "userId" to kv.decodeString("user_id", "")!!,
        )
    }

    /** The grade's own fields; the server prices the order from its own copy of gradeId. */
    private fun MutableMap<String, String>.putGrade(grade: Grade, pointCard: String) = apply {
        // Null grade fields are still sent, as empty values, so every order carries the same keys.
        this["gradeId"] = grade.id?.toString() ?: ""
        this["amount"] = grade.amount ?: ""
        this["days"] = grade.days?.toString() ?: ""
        this["pointCard"] = pointCard
    }

    /** Point balance → GET_POINTCARD_SURPLUS (NormalRsp, data = points as text). */
    fun getPointCardSurplus(userName: String, token: String) {
        val api = api()
        // Uses the caller's name and token rather than account(), so no userId is sent.
        val params = mutableMapOf("phoneNumber" to userName, "phToken" to token)
        doAsync(HttpReqType.GET_POINTCARD_SURPLUS) { api.getPointCardSurplus(params) }
    }

    /** Packages on offer → GET_RECHARGE_INFO (RechargeInfoRsp). */
    fun getPhRechargeInfo(userName: String, token: String, userId: String) {
        val api = api()
        val params = mutableMapOf("phoneNumber" to userName, "phToken" to token, "userId" to userId)
        doAsync(HttpReqType.GET_RECHARGE_INFO) { api.getPhRechargeInfo(params) }
    }

    /** Buys the grade with points only → PURE_POINT_CARD_PAYMENT (NormalMessageRsp). */
    fun purePointCardPayment(grade: Grade, pointCard: String) {
        val api = api()
        val params = account().putGrade(grade, pointCard)
        doAsync(HttpReqType.PURE_POINT_CARD_PAYMENT) { api.purePointCardPayment(params) }
    }

    /** Creates an unpaid order for the grade → PAY (PayRsp with the Trade and its pay types). */
    fun pay(payType: String, grade: Grade, pointCard: String) {
        val api = api()
        val params = account().putGrade(grade, pointCard)
        // Added after the grade fields; pay takes payType as text, while orderPayment takes Ints
        // and converts them itself.
        params["payType"] = payType
        doAsync(HttpReqType.PAY) { api.pay(params) }
    }

    /** Picks a pay type for the order → unionPay (PayRsp whose data.payUrl is opened). */
    fun orderPayment(trade: Trade, payModel: Int, payType: Int, payParam: String) {
        val api = api()
        val params = account()
        params["outTradeNo"] = trade.outTradeNo ?: ""
        params["payModel"] = payModel.toString()
        params["payType"] = payType.toString()
        params["payParam"] = payParam
        // Posted as unionPay although the endpoint is orderPayment, so observers must match on
        // unionPay.
        doAsync(HttpReqType.unionPay) { api.orderPayment(params) }
    }

    /** Whether the order is paid → QRPAYSTATU (QRPayStatusRsp, Int 1000 = paid). */
    fun codePayStatus(outTradeNo: String) {
        val api = api()
        val params = account()
        // Each call makes one check; repeating it until the order is paid is left to the caller.
        params["outTradeNo"] = outTradeNo
        doAsync(HttpReqType.QRPAYSTATU) { api.codePayStatus(params) }
    }

    /** Whether the order is paid → WEBPAYQUERY (NormalMessageRsp, "1000" = paid). */
    fun webPayStatus(outTradeNo: String) {
        val api = api()
        val params = account()
        params["outTradeNo"] = outTradeNo
        doAsync(HttpReqType.WEBPAYQUERY) { api.webPayStatus(params) }
    }
}
