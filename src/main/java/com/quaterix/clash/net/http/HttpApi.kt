package com.quaterix.clash.net.http

import com.quaterix.clash.entity.CheckLoginRsp
import com.quaterix.clash.net.http.entity.*
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The backend's API: every request is a form-encoded POST of string pairs to api/<method>, except
 * getDomain (GET). getAirportNode, appUpgrade and getDomain are called through
 * NetService.createHttpsEncodeStr: their bodies are Base64 text of the JSON.
 */
interface HttpApi {

    /** Register; one key "data": hex of the AES-encrypted JSON account body. */
    @FormUrlEncoded
    @POST("api/registerByEncryption")
    suspend fun registerByEncryption(@FieldMap params: Map<String, String>): RegisterRsp

    /** Register in plain form: phoneNumber, password, checkPassword, id, clientIp, from. */
    @FormUrlEncoded
    @POST("api/register")
    suspend fun register(@FieldMap params: Map<String, String>): RegisterRsp

    /** phoneNumber, password: hex of the AES-encrypted (KEY2/IV2) login name and password. */
    @FormUrlEncoded
    @POST("api/login")
    suspend fun login(@FieldMap params: Map<String, String>): LoginRsp

    /** phoneNumber, phToken, token, userId → the account state (code 0 = ok). */
    @FormUrlEncoded
    @POST("api/checkLogin")
    suspend fun checkLogin(@FieldMap params: Map<String, String>): CheckLoginRsp

    /** phoneNumber, phToken → reward balance and gift days. */
    @FormUrlEncoded
    @POST("api/appDataInfo")
    suspend fun appDataInfo(@FieldMap params: Map<String, String>): AppDataInfoRsp

    /** phoneNumber, rewardAmount, payAccount, phToken → withdraw from the reward balance. */
    @FormUrlEncoded
    @POST("api/appRewardAmount")
    suspend fun appRewardAmount(@FieldMap params: Map<String, String>): GetSMSCodeRsp

    /** phoneNumber (a phone or an e-mail to bind) → sends it a code. */
    @FormUrlEncoded
    @POST("api/appDataSMSCode")
    suspend fun appDataSMSCode(@FieldMap params: Map<String, String>): GetSMSCodeRsp

    /** phoneNumber, vpnAccount, SMSCode, phToken → binds the phone/e-mail as the login name. */
    @FormUrlEncoded
    @POST("api/appDataAlter")
    suspend fun appDataAlter(@FieldMap params: Map<String, String>): GetSMSCodeRsp

    /** phoneNumber, phToken → share text and link. */
    @FormUrlEncoded
    @POST("api/appShareInfo")
    suspend fun appShareInfo(@FieldMap params: Map<String, String>): AppShareInfoRsp

    /** phoneNumber (an account's login name) → sends it a password-reset code. */
    @FormUrlEncoded
    @POST("api/phPwdSMSCode")
    suspend fun phPwdSMSCode(@FieldMap params: Map<String, String>): SendSmsRsp

    /** phoneNumber, newPassword, checkPassword, SMSCode → resets the password. */
    @FormUrlEncoded
    @POST("api/phChangeForget")
    suspend fun phChangeForget(@FieldMap params: Map<String, String>): SendSmsRsp

    /** phoneNumber, newPassword, oldPassword, phToken, osType. */
    @FormUrlEncoded
    @POST("api/changePwd")
    suspend fun changePwd(@FieldMap params: Map<String, String>): NormalRspChangePsw

    /** phoneNumber, userId, phToken, pageno (from 1), pageSize → expense records. */
    @FormUrlEncoded
    @POST("api/phOrderList")
    suspend fun phOrderList(@FieldMap params: Map<String, String>): ExpensesRecordRsp

    /** phoneNumber, phToken, pageno (from 1), pageSize → activities (code 200 = ok). */
    @FormUrlEncoded
    @POST("api/getActivity")
    suspend fun getActivity(@FieldMap params: Map<String, String>): GetActivityRsp

    /** phoneNumber, phToken → the point balance as text in data. */
    @FormUrlEncoded
    @POST("api/getPointCardSurplus")
    suspend fun getPointCardSurplus(@FieldMap params: Map<String, String>): NormalRsp

    /** phoneNumber, phToken, userId → recharge packages. */
    @FormUrlEncoded
    @POST("api/getPhRechargeInfo")
    suspend fun getPhRechargeInfo(@FieldMap params: Map<String, String>): RechargeInfoRsp

    /** phoneNumber, phToken, userId, gradeId, amount, days, pointCard → buys a package with points. */
    @FormUrlEncoded
    @POST("api/purePointCardPayment")
    suspend fun purePointCardPayment(@FieldMap params: Map<String, String>): NormalMessageRsp

    /** phoneNumber, phToken, userId, payType, gradeId, amount, days, pointCard → creates an unpaid order. */
    @FormUrlEncoded
    @POST("api/pay")
    suspend fun pay(@FieldMap params: Map<String, String>): PayRsp

    /** phoneNumber, phToken, outTradeNo, payModel, payType, payParam → the order's pay URL. */
    @FormUrlEncoded
    @POST("api/orderPayment")
    suspend fun orderPayment(@FieldMap params: Map<String, String>): PayRsp

    /** phoneNumber, phToken, outTradeNo → Int 1000 once the order is paid. */
    @FormUrlEncoded
    @POST("api/codePayStatus")
    suspend fun codePayStatus(@FieldMap params: Map<String, String>): QRPayStatusRsp

    /** phoneNumber, phToken, outTradeNo → "1000" once the order is paid. */
    @FormUrlEncoded
    @POST("api/webPayStatus")
    suspend fun webPayStatus(@FieldMap params: Map<String, String>): NormalMessageRsp

    /** phoneNumber, outTradeNo, phToken → "1000" once the order is paid. */
    @FormUrlEncoded
    @POST("api/pcPayStatus")
    suspend fun pcPayStatus(@FieldMap params: Map<String, String>): NormalRsp

    /** phToken, phoneNumber → the subscription URL in data (Base64 body: createHttpsEncodeStr). */
    @FormUrlEncoded
    @POST("api/getAirportNode")
    suspend fun getAirportNode(@FieldMap params: Map<String, String>): SubscriptionRsp

    /** phToken, phoneNumber, versionNo, versionType → update check (Base64 body: createHttpsEncodeStr). */
    @FormUrlEncoded
    @POST("api/appUpgrade")
    suspend fun appUpgrade(@FieldMap params: Map<String, String>): AppVersionCheckRsp

    /** The domain list (DomainRsp JSON) as text; Base64 body: createHttpsEncodeStr only. */
    @GET("api/getDomain")
    suspend fun getDomain(): String
}
