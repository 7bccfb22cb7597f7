/*
 * Screen for withdrawing a cash reward to a payout account. On creation it asks ZFBTXAtyVM for the
 * withdrawable balance, using the value stored under remember_username in MMKV, and shows it. The
 * withdraw button validates the account and amount, then refreshes the balance. The withdrawal
 * request goes out only from that refresh's success branch, while isTiXia is set. One observer on
 * statusData receives every request outcome, tells the two requests apart by reqType, and drives
 * the loading dialog, toasts and retry clicks.
 */
package com.quaterix.clash.act

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseActivity
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.AppDataInfoRsp
import com.quaterix.clash.net.http.entity.GetSMSCodeRsp
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.tencent.mmkv.MMKV

class ZFBTXActivity : BaseActivity() {
    private lateinit var et_zfb_account: EditText
    private lateinit var tv_can_reward_amount: TextView
    private lateinit var et_tixian_amount: EditText
    /**
     * Created anew on each Loading status and cancelled on Success or Failure, so Loading must
     * arrive before either of those.
     */
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    // Set when a withdrawal was requested: the balance is refreshed first and the withdrawal is sent once it loads
    private var isTiXia = false
    /**
     * Assigned by the button handler before isTiXia becomes true, so the success branch that reads
     * it finds it initialized.
     */
    private lateinit var txAmount: String
    /**
     * Stays empty until a balance loads, and the button refuses to withdraw while it is empty.
     */
    private var rewardAmount: String = ""
    private var zfbAccount: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_zfbtx)
        showTitleBar("现金奖励提现")
        initView()
    }

    private fun initView() {
        val viewModel = ViewModelProvider(this).get(ZFBTXAtyVM::class.java)
        viewModel.statusData.observe(this) {
            when (it) {
                is HttpStatus.Loading -> {
                    // The dialog message depends on which request is running: the balance lookup
                    // or the withdrawal.
                    rxDialogShapeLoading = RxDialogShapeLoading(this)
                    if (it.reqType == HttpReqType.APPDATAINFO) {
                        rxDialogShapeLoading.setMessage("正在获取可提现余额...")
                    } else {
                        rxDialogShapeLoading.setMessage("正在提现...")
                    }
                    rxDialogShapeLoading.show()
                }
                is HttpStatus.Success -> {
                    rxDialogShapeLoading.cancel()
                    if (it.reqType == HttpReqType.APPDATAINFO) {
                        val rsp = it.rsp as AppDataInfoRsp
                        // Code 1000 is the only response code treated as success, for both
                        // requests.
                        if (rsp.code == 1000) {
                            rewardAmount = rsp.data?.rewardTotalAmount!!
                            tv_can_reward_amount.text = "$rewardAmount 元"
                            // Setting a retry listener makes the view clickable, so this stops
                            // taps once a balance has loaded.
                            tv_can_reward_amount.setClickable(false)
                            if (isTiXia) {
                                // Sends the account and amount captured at the last button tap,
                                // not the current field contents.
                                viewModel.appRewardAmount(
                                    MMKV.defaultMMKV()
                                        .decodeString("remember_username", "")!!,
                                            txAmount,
                                            zfbAccount
                                )
                            }
                        } else {
                            RxToast.warning("获取可提现金额失败，请重试")
                            // Clearing the flag means a later retry only refreshes the balance and
                            // does not also send the withdrawal.
                            isTiXia = false
                            tv_can_reward_amount.text = "重试"
                            tv_can_reward_amount.setOnClickListener(object :
                                android.view.View.OnClickListener {
                                override fun onClick(v: android.view.View) {
                                    // If nothing is stored under remember_username, the return
                                    // leaves onClick without sending a request.
                                    viewModel.appDataInfo(MMKV.defaultMMKV()
                                        .decodeString("remember_username")?: return)
                                }
                            })
                        }
                    } else {
                        val rsp = it.rsp as GetSMSCodeRsp
                        if (rsp.code == 1000) {
                            RxToast.success("提现发起成功，请等待到账")
                            // Result code 101 reports the started withdrawal to the calling screen
                            // before it closes.
                            setResult(101)
                            finish()
                        } else {
                            RxToast.warning("提现失败:" + rsp.message)
                        }
                    }
                }
                is HttpStatus.Failure -> {
                    rxDialogShapeLoading.cancel()
                    if (it.reqType == HttpReqType.APPDATAINFO) {
                        RxToast.warning("获取可提现金额失败，请检查网络")
                        // As above: a manual retry only refreshes the balance.
                        isTiXia = false
                        tv_can_reward_amount.setOnClickListener(object :
                            android.view.View.OnClickListener {
                            override fun onClick(v: android.view.View) {
                                viewModel.appDataInfo(MMKV.defaultMMKV()
                                    .decodeString("remember_username")?: return)
                            }
                        })
                    } else {
                        RxToast.warning("提现失败，请检查网络")
                    }
                }
            }
        }

        et_zfb_account = findViewById(R.id.et_zfb_account)
        tv_can_reward_amount = findViewById(R.id.tv_can_reward_amount)
        et_tixian_amount = findViewById(R.id.et_tixian_amount)
        // Loads the balance only if a stored value exists; otherwise rewardAmount stays empty and
        // withdrawals are blocked.
        MMKV.defaultMMKV().decodeString("remember_username")?.let { viewModel.appDataInfo(it) }
        val btn_tixian = findViewById<android.view.View>(R.id.btn_tixian)
        btn_tixian.setOnClickListener {
            zfbAccount = et_zfb_account.text.trim().toString()
            txAmount = et_tixian_amount.text.trim().toString()
            // The length check alone rejects empty input; for example, "ab" is refused and "abc"
            // passes.
            if (zfbAccount.isEmpty() || (zfbAccount.length < 3)) {
                RxToast.warning("请输入有效的支付宝账号")
                return@setOnClickListener
            }
            // A valid amount matches isNumber: "12.5" passes, "0.5" and "5." fail.
            if (!(isNumber(txAmount))) {
                RxToast.warning("请输入有效的金额")
                return@setOnClickListener
            }
            if (rewardAmount.isEmpty()) {
                RxToast.warning("未能获取到可提现金额，请重试")
                return@setOnClickListener
            }
            // Both strings are compared as floats: "10.5" against a balance of "10" is rejected.
            if (txAmount.toFloat() > rewardAmount.toFloat()) {
                RxToast.warning("已超过可提现金额")
                return@setOnClickListener
            }
            // The withdrawal is sent from the observer after this balance request succeeds.
            isTiXia = true
            viewModel.appDataInfo(MMKV.defaultMMKV().decodeString("remember_username")?: return@setOnClickListener)
        }
    }

    /**
     * The amount must start with a digit from 1 to 9. An optional fraction after it needs at least
     * one digit, so "012" fails and "3.25" matches.
     */
    fun isNumber(str: String) = Regex("^[1-9]\\d*(\\.[0-9]+)?\$").matches(str)

}
