/*
 * Builds the account page: it fills its views from values saved in the default MMKV store, then
 * asks MineViewModel for app data and observes statusData to fill the gift text and the reward
 * amount. Every clickable entry reports to the single onClick, which opens the matching activity
 * or dialog. Both logout paths, the exit entry and a bind result of 100, remove token and
 * current_node and then open LoginActivity and finish the host activity. updateAccountStatus can
 * be called again later to refresh the status and expiry views.
 */
package com.quaterix.clash.fragment.mine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.quaterix.clash.R
import com.quaterix.clash.act.BandPhoneActivity
import com.quaterix.clash.act.ChangePwdActivity
import com.quaterix.clash.act.ExpensesRecordActivity
import com.quaterix.clash.act.LoginActivity
import com.quaterix.clash.act.MyPointCardActivity
import com.quaterix.clash.act.ShareActivity
import com.quaterix.clash.act.ZFBTXActivity
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.AppDataInfoRsp
import com.quaterix.clash.util.CommonUtils
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.dialog.DialogBandChoose
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.constants.Intents
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The fragment is the click listener of each entry, so onClick tells them apart by view id.
 */
class MineFragment : Fragment(), View.OnClickListener {

    private lateinit var usernameTv: TextView

    private lateinit var versionNameTv: TextView

    private lateinit var exitTv: TextView

    private lateinit var expensesRecordTv: TextView

    private lateinit var pointCardTv: TextView

    private lateinit var changePasswordTv: TextView

    private lateinit var commonProblemTv: TextView

    private lateinit var currentVersionRl: RelativeLayout

    /**
     * Nullable, so updateAccountStatus changes nothing while this view has not been found yet.
     */
    private var supportAccelerationStatusTv: TextView? = null

    private var expireDateTv: TextView? = null

    private lateinit var viewModel: MineViewModel

    private lateinit var scProxyModel: SwitchCompat

    private lateinit var tvProxyModel: TextView

    private lateinit var bandGiftTv: TextView
    private lateinit var tv_tixian_amount: TextView

    private lateinit var rl_band_phone: View

    /**
     * Filled only from a successful app data response; it stays empty until one arrives.
     */
    private var canRewardAmount: String = ""

    companion object {
        fun newInstance(): MineFragment {
            return MineFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_mine, container, false)
        initViews(view)
        return view
    }

    /**
     * When view is null only the view setup is skipped; the ViewModel is still created, observed
     * and asked for data.
     */
    private fun initViews(view: View?) {
        view?.let {
            usernameTv = view.findViewById(R.id.tv_username)
            versionNameTv = view.findViewById(R.id.tv_version_name)
            versionNameTv.text = "2.0.0.2.release"
            // A missing username decodes as null, which leaves the text empty.
            usernameTv.text = MMKV.defaultMMKV().decodeString("remember_username")
            exitTv = view.findViewById(R.id.tv_exit)
            exitTv.setOnClickListener(this)
            expensesRecordTv = view.findViewById(R.id.tv_expenses_record)
            expensesRecordTv.setOnClickListener(this)
            changePasswordTv = view.findViewById(R.id.tv_change_password)
            changePasswordTv.setOnClickListener(this)
            commonProblemTv = view.findViewById(R.id.tv_common_problem)
            commonProblemTv.setOnClickListener(this)
            pointCardTv = view.findViewById(R.id.tv_point_card)
            pointCardTv.setOnClickListener(this)
            currentVersionRl = view.findViewById(R.id.rl_current_version)
            currentVersionRl.setOnClickListener(this)
            // These entries only need a click listener, so no field keeps them.
            view.findViewById<View>(R.id.rl_kefu).setOnClickListener(this)
            view.findViewById<View>(R.id.rl_add_freiend).setOnClickListener(this)
            // Kept as a field because its listener and visibility depend on the isPerfect flag
            // below.
            rl_band_phone = view.findViewById(R.id.rl_band_phone)
            view.findViewById<View>(R.id.rl_tixian).setOnClickListener(this)
            bandGiftTv = view.findViewById(R.id.tv_band_gift)
            tv_tixian_amount = view.findViewById(R.id.tv_tixian_amount)

            tvProxyModel = view.findViewById(R.id.tv_proxy_model)
            scProxyModel = view.findViewById(R.id.sc_proxy_model)
            // The switch shows the saved mode, set before its listener so nothing is written or sent.
            scProxyModel.isChecked = MMKV.defaultMMKV().decodeBool("global_model")
            // Each toggle is written to global_model and sent to NewAccFragment (as ProxyModeActivity
            // does); the toast says the new mode applies only after reconnecting.
            scProxyModel.setOnCheckedChangeListener { compoundButton, isGlobal ->
                MMKV.defaultMMKV().encode("global_model", isGlobal)
                compoundButton.context.sendBroadcast(Intent(Intents.ACTION_Glo_Mode)
                    .setPackage(compoundButton.context.packageName).putExtra("mode", isGlobal))
                if (isGlobal) {
                    tvProxyModel.text = "全局模式"
                } else {
                    tvProxyModel.text = "智能模式"
                }
                RxToast.success("已切换，重连接生效")
            }

            // The label is restored here. A missing key decodes as false, which leaves the
            // layout's default label.
            if (MMKV.defaultMMKV().decodeBool("global_model")) {
                tvProxyModel.text = "全局模式"
            }

            // The bind entry is only reachable once the account is marked as perfected
            if(MMKV.defaultMMKV().decodeBool("isPerfect")){
                rl_band_phone.setOnClickListener(this)
                rl_band_phone.visibility=View.VISIBLE
            }



            expireDateTv = view.findViewById(R.id.tv_expire_date)
            // The stored value is used as epoch milliseconds, as Date(Long) expects; a missing key
            // decodes as 0 and shows "--".
            val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
            if (validPeriod > 0) {
                val date = Date(validPeriod)
                val format = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA)
                expireDateTv?.text = format.format(date)
            } else {
                expireDateTv?.text = "--"
            }
            supportAccelerationStatusTv = view.findViewById(R.id.tv_support_acceleration_status)
            // The period is read again and passed on, so updateAccountStatus writes the same
            // expiry text again and sets the acceleration status from the expired flag.
            updateAccountStatus(
                MMKV.defaultMMKV().decodeBool("expired"),
                MMKV.defaultMMKV().decodeLong("vpn_valid_period")
            )
        }

        // ViewModelProvider(this) ties the ViewModel to this fragment, not to the host activity.
        this.viewModel = ViewModelProvider(this).get(MineViewModel::class.java)
        // Observing with viewLifecycleOwner stops updates once the fragment's view is destroyed.
        // Statuses other than Success are ignored.
        viewModel.statusData.observe(viewLifecycleOwner, { status ->
            when (status) {
                is HttpStatus.Success -> {
                    // The cast expects this status to carry an AppDataInfoRsp.
                    val rsp = status.rsp as AppDataInfoRsp
                    // Only code 1000 changes the views; any other code leaves them as they were.
                    if (rsp.code == 1000) {
                        bandGiftTv.text =
                            "完善成功，赠送 ${rsp.data?.dataGiftdays} 天"
                        // A null amount keeps the earlier value instead of clearing it.
                        if (rsp.data?.rewardTotalAmount != null) {
                            canRewardAmount = rsp.data?.rewardTotalAmount!!
                        }
                    }
                }
            }
        })
        // The request is sent only when a username is saved, and that username is passed as the
        // phone number.
        MMKV.defaultMMKV().decodeString("remember_username")?.let {
            viewModel.appDataInfo(it)
        }
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch.
        when (v?.id) {
            R.id.tv_exit -> {
                // Both session keys are removed before LoginActivity starts, so the next login
                // does not reuse them.
                MMKV.defaultMMKV().removeValueForKey("token")
                MMKV.defaultMMKV().removeValueForKey("current_node")
                startActivity(Intent(CommonUtils.getApp(), LoginActivity::class.java))
                // With no host activity, finish is skipped and only LoginActivity is started.
                activity?.finish()
            }
            R.id.rl_kefu -> {
                startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("https://t.me/example_support") })
            }
            R.id.tv_expenses_record -> {
                startActivity(Intent(CommonUtils.getApp(), ExpensesRecordActivity::class.java))
            }
            R.id.tv_point_card -> {
                startActivity(Intent(CommonUtils.getApp(), MyPointCardActivity::class.java))
            }
            R.id.tv_change_password -> {
                startActivity(Intent(CommonUtils.getApp(), ChangePwdActivity::class.java))
            }
            R.id.rl_current_version -> {
                RxToast.success("已经是最新版本")
            }
            R.id.rl_add_freiend -> {
                startActivity(Intent(CommonUtils.getApp(), ShareActivity::class.java))
            }
            R.id.rl_band_phone -> {
                val dialog = DialogBandChoose(activity as Activity)
                dialog.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener {
                    override fun onBandClick(isPhoneNumber: Boolean) {
                        val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                        intent.putExtra("isPhone", isPhoneNumber)
                        // Request code 98 is the one onActivityResult checks; isPhone carries the
                        // choice made in the dialog.
                        startActivityForResult(intent, 98)
                    }

                })
                dialog.show()
            }
            R.id.rl_tixian -> {
                // No branch in onActivityResult handles request code 90, so this result is not
                // acted on.
                startActivityForResult(Intent(CommonUtils.getApp(), ZFBTXActivity::class.java), 90)
            }
        }
    }

    /**
     * Each view is updated only if it has been found. For example, isExpired true with
     * validityPeriod 0 gives the not-supported status text and "--" as the expiry.
     */
    fun updateAccountStatus(isExpired: Boolean, validityPeriod: Long) {
        supportAccelerationStatusTv?.apply {
            if (isExpired) {
                supportAccelerationStatusTv?.text = "不支持加速"
            } else {
                supportAccelerationStatusTv?.text = "支持加速"
            }
        }
        expireDateTv?.apply {
            if (validityPeriod > 0) {
                val date = Date(validityPeriod)
                val format = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA)
                expireDateTv?.text = format.format(date)
            } else {
                expireDateTv?.text = "--"
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 98) {
            // A result of 100 from the bind screen logs out in the same steps as the exit entry;
            // other results leave the session in place.
            if (resultCode == 100) {
                MMKV.defaultMMKV().removeValueForKey("token")
                MMKV.defaultMMKV().removeValueForKey("current_node")
                startActivity(Intent(CommonUtils.getApp(), LoginActivity::class.java))
                activity?.finish()
            }
        }
    }

}
