/*
 * Lets the user attach either a phone number or an email address to the stored account. The
 * boolean "isPhone" extra picks the mode and defaults to phone. The activity reads the address and
 * a verification code, asks BandphoneAtyVM to request a code or submit the binding, then reacts to
 * the HttpStatus values the view model publishes. Those reactions are a loading dialog while a
 * request runs, a 60-second resend countdown after a code is sent, and, after a successful bind,
 * new stored credentials and a jump to LoginActivity. The phoneNumber field is shared by the click
 * handlers and the observer.
 */
package com.quaterix.clash.act

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseNotTitleActivity
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.GetSMSCodeRsp
import com.quaterix.clash.util.CommonUtils
import com.quaterix.clash.util.Utils
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.tencent.mmkv.MMKV

class BandPhoneActivity : BaseNotTitleActivity() {

    /**
     * Assigned anew on each Loading status; Success and Failure cancel whichever dialog was
     * assigned last, so they rely on a Loading having come first.
     */
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading

    /**
     * True means phone mode, false email mode; set in onCreate before any listener can run.
     */
    var isBandPhone = false

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isBandPhone = intent.getBooleanExtra("isPhone", true)
        setContentView(R.layout.activity_band_phone)
        showBack()
        val viewModel = ViewModelProvider(this).get(BandphoneAtyVM::class.java)

        et_phone_number = findViewById(R.id.et_phone_number)
        tv_account = findViewById(R.id.tv_account)
        tv_title = findViewById(R.id.tv_title)

        et_sms_code = findViewById(R.id.et_sms_code)
        tv_sms_code = findViewById(R.id.tv_sms_code)

        // Requesting a code checks only the format: in phone mode the input must start with "1"
        // and be exactly 11 characters, so 13800000000 passes while 23800000000 or a 10-digit
        // number never reaches the view model.
        tv_sms_code.setOnClickListener {
            phoneNumber = et_phone_number.text.trim().toString()
            if (isBandPhone){
                if (phoneNumber.startsWith("1") && phoneNumber.length == 11) {
                    viewModel.getSMSCode(phoneNumber)
                } else {
                    RxToast.warning("请输入正确的手机号")
                }
            }else {

                if (Utils.isEmail(phoneNumber)) {
                    viewModel.getSMSCode(phoneNumber)
                } else {
                    RxToast.warning("请输入正确的邮箱")
                }
            }

        }
        // Binding checks the phone with Utils.isPhoneNumber rather than the prefix and length test
        // above, then requires a code of at least 4 characters.
        findViewById<View>(R.id.btn_band).setOnClickListener {
            phoneNumber = et_phone_number.text.trim().toString()
            if (isBandPhone){

                if (!Utils.isPhoneNumber(phoneNumber)) {
                    RxToast.warning("请输入正确的手机号")
                    return@setOnClickListener
                }
            }else {

                if (!Utils.isEmail(phoneNumber)) {
                    RxToast.warning("请输入正确的邮箱")
                    return@setOnClickListener
                }
            }
            val code = et_sms_code.text.trim().toString()
            if (code.length < 4) {
                RxToast.warning("请输入正确的验证码")
                return@setOnClickListener
            }
            // Both reads fall back to the given default when the key is absent, which keeps the !!
            // in the map below from failing on a missing key.
            val username = MMKV.defaultMMKV().decodeString("remember_username", "")
            val token = MMKV.defaultMMKV().decodeString("ph_token", "")

            val kv = mutableMapOf(
                "phoneNumber" to phoneNumber,
                "vpnAccount" to username!!,
                "SMSCode" to code,
                "phToken" to token!!,
            )
            viewModel.bandPhone(kv)

        }
        if (!isBandPhone){
            tv_title.text = "绑定邮箱"
            tv_account.text = "邮箱"
        }
        initVM(viewModel)
    }
    private fun initVM(viewModel: BandphoneAtyVM) {
        viewModel.statusData.observe(this, Observer<Any> {
            // The observer receives Any, so each emission is cast here and a value that is not an
            // HttpStatus would throw.
            val status = it as HttpStatus
            if (status is HttpStatus.Loading) {
                // Any request type other than GETSMSCODE is treated as the bind request, both for
                // the dialog text and in the branches below.
                if (status.reqType == HttpReqType.GETSMSCODE) {
                    rxDialogShapeLoading = RxDialogShapeLoading(this)
                    rxDialogShapeLoading.setMessage("正在获取验证码...")
                    rxDialogShapeLoading.show()
                } else {
                    rxDialogShapeLoading = RxDialogShapeLoading(this)
                    rxDialogShapeLoading.setMessage("正在绑定...")
                    rxDialogShapeLoading.show()
                }
            } else if (status is HttpStatus.Success) {
                rxDialogShapeLoading.cancel()
                if (status.reqType == HttpReqType.GETSMSCODE) {
                    // Both responses are read as GetSMSCodeRsp; code 1000 means success, and any
                    // other code shows the server's message.
                    val result = status.rsp as GetSMSCodeRsp
                    when (result.code) {
                        1000 -> {
                            RxToast.success("验证码已发送")
                            countDown()
                        }
                        else -> {
                            RxToast.warning("验证码发送失败:" + result.message)
                        }
                    }
                } else {
                    val result = status.rsp as GetSMSCodeRsp
                    when (result.code) {
                        1000 -> {
                            RxToast.success("绑定成功,请用绑定账号重新登录", Toast.LENGTH_LONG)
                            // The bound address becomes the remembered username and the session
                            // keys are removed, so the login screen starts without the old token;
                            // finish() takes this screen off the stack.
                            MMKV.defaultMMKV().encode("remember_username", phoneNumber)
                            MMKV.defaultMMKV().removeValueForKey("ph_token")
                            MMKV.defaultMMKV().removeValueForKey("token")
                            MMKV.defaultMMKV().removeValueForKey("current_node")
                            val intent = Intent(CommonUtils.getApp(), LoginActivity::class.java)
                            intent.putExtra("bind_account", phoneNumber)
                            startActivity(intent)
                            finish()
                        }
                        else -> {
                            RxToast.warning("绑定失败:" + result.message)
                        }
                    }
                }
            } else if (status is HttpStatus.Failure) {
                rxDialogShapeLoading.cancel()
                if (status.reqType == HttpReqType.GETSMSCODE) {
                    RxToast.warning("获取验证码失败：" + status.msg)
                } else {
                    RxToast.warning("绑定账号失败：" + status.msg)
                }
            }
        })
    }

    private lateinit var tv_sms_code: TextView
    private lateinit var et_sms_code: EditText

    private lateinit var et_phone_number: EditText
    private lateinit var tv_account : TextView
    private lateinit var tv_title : TextView

    /**
     * Kept so onDestroy can cancel a countdown that is still ticking against this screen's views.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Written by both click handlers and read by the observer when a bind succeeds.
     */
    private var phoneNumber = ""
    fun countDown() {
        // The button stays disabled for 60 seconds and ticks once a second; integer division shows
        // whole seconds, so 59999 ms left displays "59 S".
        tv_sms_code.isEnabled = false
        countDownTimer = object: CountDownTimer(60000,1000){
            override fun onTick(millisUntilFinished: Long) {
                tv_sms_code.text = "${millisUntilFinished/1000} S"
            }
            override fun onFinish() {
                tv_sms_code.isEnabled = true
                tv_sms_code.text = "获取验证码"
            }
        }
        countDownTimer?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (countDownTimer != null) countDownTimer?.cancel()
    }
}
