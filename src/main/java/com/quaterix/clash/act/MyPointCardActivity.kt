/*
 * Asks for the balance once, on creation, with the stored login name and ph_token. The answer
 * comes back through httpSuccess, which shows the balance or toasts the server's code and message,
 * or through httpFailure, which toasts a fixed error.
 */
package com.quaterix.clash.act

import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseActivity
import com.quaterix.clash.fragment.recharge.RechargeViewModel
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.NormalRsp
import com.quaterix.clash.view.RxToast
import com.tencent.mmkv.MMKV

/**
 * Shows the account's point-card balance.
 */
class MyPointCardActivity : BaseActivity() {

    private lateinit var balanceTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_point_card)
        showTitleBar("我的点卡")
        balanceTv = findViewById(R.id.tv_point_card_balance)
        val viewModel = ViewModelProvider(this)[RechargeViewModel::class.java]
        observe(this, viewModel)
        val kv = MMKV.defaultMMKV()
        viewModel.getPointCardSurplus(kv.decodeString("remember_username", "")!!, kv.decodeString("ph_token", "")!!)
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        // A reply that isn't a NormalRsp returns without any message.
        val rsp = httpStatus.rsp as? NormalRsp ?: return
        // NormalRsp carries its code as text, so success is compared with the string "1000"; data
        // is shown unchanged.
        if (httpStatus.reqType == HttpReqType.GET_POINTCARD_SURPLUS && rsp.code == "1000") {
            balanceTv.text = rsp.data
        } else {
            RxToast.error("${rsp.code} ${rsp.message}")
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        RxToast.error("获取点数失败")
    }
}
