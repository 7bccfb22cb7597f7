/*
 * Runs the recharge screen: it loads the user's remaining points and the list of recharge grades,
 * lets the user pick a grade, and then either pays the whole amount from points or creates an
 * order and offers the payment channels that order returns. Every network call goes through
 * RechargeViewModel, and its loading, success and failure events come back through httpLoading,
 * httpSuccess and httpFailure, which switch on HttpReqType. Those three callbacks share the fields
 * selectedGrade, pointCard, outTradeNo and qrPayDialog with the click listeners: the listeners
 * write them and later responses read them. Every path that ends in a confirmed payment calls
 * viewModel.checkLogin(). The CHECK_LOGIN response then stores the new expiry in MMKV and tells
 * NewMainActivity and any NewAccFragment to refresh their expiry display.
 */
package com.quaterix.clash.fragment.recharge

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quaterix.clash.R
import com.quaterix.clash.act.ExpensesRecordActivity
import com.quaterix.clash.act.NewMainActivity
import com.quaterix.clash.entity.CheckLoginRsp
import com.quaterix.clash.fragment.BaseFragment
import com.quaterix.clash.fragment.NewAccFragment
import com.quaterix.clash.fragment.recharge.adapter.RechargeListAdapter
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.BiLaiPayStatusRsp
import com.quaterix.clash.net.http.entity.Grade
import com.quaterix.clash.net.http.entity.NormalMessageRsp
import com.quaterix.clash.net.http.entity.NormalRsp
import com.quaterix.clash.net.http.entity.PayRsp
import com.quaterix.clash.net.http.entity.QRPayRsp
import com.quaterix.clash.net.http.entity.QRPayStatusRsp
import com.quaterix.clash.net.http.entity.RechargeInfoRsp
import com.quaterix.clash.net.http.entity.Trade
import com.quaterix.clash.util.CommonUtils
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.dialog.DialogPayTypeChoose
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.quaterix.clash.webview.BZYWebViewActivity
import com.quaterix.clash.webview.BZYWebViewNormal
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import java.text.DecimalFormat

class RechargeFragment : BaseFragment() {
    /**
     * A single loading dialog, created on first use by showLoadingDialog and reused afterwards, so
     * each new request only changes its text.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    private lateinit var rechargeListRv: RecyclerView
    private lateinit var pointLoadingPb: ProgressBar
    private lateinit var pointTv: TextView
    private lateinit var pointCardSurplusSwitch: Switch
    private lateinit var payTv: TextView
    /**
     * The grade the user last tapped in the list. A swipe refresh sets it back to null, and while
     * it is null both the pay button and the switch refuse to act.
     */
    private var selectedGrade: Grade? = null
    /**
     * The remaining points as the server returned them, kept as text and parsed with toFloat()
     * wherever it is compared. It is "0" at start and after a failed balance response, so those
     * comparisons always have a number to parse.
     */
    private var pointCard: String = "0"
    private lateinit var swipeLayout: SwipeRefreshLayout
    /**
     * tv_pay and payTv are both bound to R.id.tv_pay, so they refer to the same button.
     */
    private lateinit var tv_pay: TextView
    // 支付类型
    private var mPayType = "1"
    private var wx_pay_outTradeNo = ""
    private var customizedProduct = "八爪鱼"
    private var actualPaymentAmount: String? = null
    /**
     * Holds whichever payment dialog was opened last: either the QR dialog or the web-pay confirm
     * dialog. Status responses dismiss it through this field, so opening a new one replaces the
     * reference to the old one.
     */
    private var qrPayDialog: MaterialDialog? = null

    // 选择支付方式dialog
    private var dialogPayTypeChoose: DialogPayTypeChoose? = null
    /**
     * Sets up the shared title bar: "消费记录" opens ExpensesRecordActivity and back finishes the host
     * activity. It then adds this screen's layout to the container.
     */
    override fun init(titleBarRl: RelativeLayout, backIv: ImageView, moreTv: TextView, titleTv: TextView, container: FrameLayout) {
        titleBarRl.visibility = View.VISIBLE
        backIv.visibility = View.VISIBLE
        moreTv.visibility = View.VISIBLE
        titleTv.visibility = View.VISIBLE

        moreTv.setOnClickListener {
            val intent = Intent(activity, ExpensesRecordActivity::class.java)
            startActivity(intent)
        }

        backIv.setOnClickListener {
            activity?.finish()
        }
        titleTv.text = "充值"
        moreTv.text = "消费记录"

        // The layout is inflated with the application context from CommonUtils.getApp(), not with
        // the activity.
        val view: View = View.inflate(CommonUtils.getApp(), R.layout.fragment_recharge_new, null)
        initViews(view)
        container.addView(view)
    }

    /**
     * The order number of the most recent order, written by the PAY and QRPAY success branches.
     * The "done" buttons read it only when they are tapped, so they always query the latest order.
     */
    private var outTradeNo = ""

    /**
     * The listeners set up here use viewModel only when they fire, so they depend on
     * onActivityCreated having assigned it by then.
     */
    private fun initViews(view: View) {
        tv_pay = view.findViewById(R.id.tv_pay)
        swipeLayout = view.findViewById(R.id.swipeLayout);
        payTv = view.findViewById(R.id.tv_pay)
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        // A pull to refresh clears the chosen grade and the price in the button text, then
        // requests points and grades again. Only the GET_RECHARGE_INFO response stops the spinner.
        swipeLayout.setOnRefreshListener {
            selectedGrade=null
            payTv.text = "立即支付"
            val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
            val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
            viewModel.getPointCardSurplus(userName,token)
            // user_id is decoded with no default value, so if that key is missing the !! throws.
            val userId = MMKV.defaultMMKV().decodeString("user_id")!!
            viewModel.getPhRechargeInfo(userName, token, userId)
        }
        rechargeListRv = view.findViewById(R.id.rv_recharge_list)
        pointLoadingPb = view.findViewById(R.id.pb_point_loading)
        pointTv = view.findViewById(R.id.tv_point)
        pointCardSurplusSwitch = view.findViewById(R.id.switch_balance)

        // Turning the switch on is allowed only when a grade is chosen and its amount is no larger
        // than pointCard. For example, with points 30 and amount 50, it sets isChecked back to
        // false, which calls this listener again with false and shows "立即支付(¥50.00)", and then the
        // warning appears. With amount 20 the button shows ¥0.00, because the points cover it.
        pointCardSurplusSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (selectedGrade != null) {
                val toFloat = pointCard.toFloat()
                selectedGrade!!.amount?.toFloat()?.run {
                    val decimalFormat = DecimalFormat("¥#0.00")
                    if (isChecked) {
                        if (this > toFloat) {
                            // The switch turns itself back off and does not stay on. The nested
                            // call takes the unchecked branch and shows the full amount again.
                            pointCardSurplusSwitch.isChecked = !isChecked
                            RxToast.warning("点数不够")
                        } else {
                            tv_pay.text = "立即支付(¥0.00)"
                        }
                    } else {
                        tv_pay.text = "立即支付(${decimalFormat.format(this)})"
                    }
                }
            } else {
                RxToast.warning("请选择套餐")
                // With no grade chosen, this forces the switch back off, which runs this listener
                // once more. That run takes the same branch again, since selectedGrade is still
                // null.
                pointCardSurplusSwitch.isChecked = false
            }
        }
        //立即支付
        payTv.setOnClickListener {
            if (selectedGrade == null) {
                RxToast.info("请选择充值金额");
                return@setOnClickListener;
            }

            // While the switch is on and the points cover the amount, payment goes only through
            // the point-card call, and the return skips the order request. If amount is null or
            // above the points, the block is skipped and the normal order request below runs.
            if (pointCardSurplusSwitch.isChecked) {
                val toFloat = pointCard.toFloat()
                selectedGrade!!.amount?.toFloat()?.takeIf { it <= toFloat }?.run {
                    //go纯点卡支付
                    Logger.d("纯点卡支付")
                    viewModel.purePointCardPayment(selectedGrade!!, pointCard)
                    return@setOnClickListener
                }
            }
            actualPaymentAmount = selectedGrade!!.amount.toString()
            if (activity != null) {
                // An order is requested whenever the points do not cover the amount or the switch
                // is off. pointCard is passed either way. The PAY response continues in
                // httpSuccess, which calls orderPayment.
                viewModel.pay("1", selectedGrade!!, pointCard)
            }
        }
    }

    private lateinit var viewModel: RechargeViewModel

    /**
     * The ViewModel is created here, and the first requests for points and grades are sent here.
     * observe() connects its events to the httpLoading, httpSuccess and httpFailure callbacks
     * below.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(RechargeViewModel::class.java)
        val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        viewModel.getPointCardSurplus(userName, token)
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        viewModel.getPhRechargeInfo(userName, token, userId)
        observe(this, viewModel)
    }


    /**
     * The balance is requested again on every resume, for example after coming back from a payment
     * page. On the first start this repeats the request already sent from onActivityCreated.
     */
    override fun onResume() {
        super.onResume()
        val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        viewModel.getPointCardSurplus(userName, token)
    }

    /**
     * Shows progress for each request type before it is sent. Points get an inline spinner, the
     * grade list uses the swipe spinner, and every payment or query type uses the blocking dialog.
     * Other types show nothing.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            HttpReqType.GET_POINTCARD_SURPLUS -> {
                Logger.d("开始获取点卡余额")
                // The switch is disabled while the balance loads. Only a successful response with
                // more than zero points enables it again.
                pointCardSurplusSwitch.isEnabled = false
                pointLoadingPb.visibility = View.VISIBLE
                pointTv.visibility = View.GONE
            }
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息")
                swipeLayout.isRefreshing = true
            }
            HttpReqType.PAY -> {
                Logger.d("支付获取订单号")
                showLoadingDialog("正在生成订单...")
            }
            HttpReqType.APP_ALI_PAY -> {
                Logger.d("RechargeFragment：支付宝支付")
                showLoadingDialog("正在请求支付...")
            }
            HttpReqType.PURE_POINT_CARD_PAYMENT -> {
                Logger.d("纯点卡支付")
                showLoadingDialog("正在支付...")
            }
            HttpReqType.QRPAY -> {
                showLoadingDialog("正在生成订单...")
            }
            HttpReqType.QRPAYSTATU -> {
                showLoadingDialog("正在查询支付结果...")
            }

            HttpReqType.WEBPAYQUERY -> {
                showLoadingDialog("正在查询支付结果...")
            }
            else -> {

            }

        }
    }

    /**
     * Cancels the shared loading dialog if it is showing. If it was never created, nothing
     * happens.
     */
    private fun hideLoadingDialog() {
        rxDialogShapeLoading?.run {
            if (isShowing) {
                cancel()
            }
        }
    }

    /**
     * Does nothing when the fragment has no activity. Otherwise it reuses the one dialog, updates
     * its text and makes it non-cancelable. It calls show() only when the dialog is hidden, so
     * back-to-back requests do not stack dialogs.
     */
    private fun showLoadingDialog(content: String) {
        activity?.run {
            if (rxDialogShapeLoading == null) {
                rxDialogShapeLoading = RxDialogShapeLoading(this)
            }
            with(rxDialogShapeLoading!!) {
                setLoadingText(content)
                setCancelable(false)
                if (!isShowing) {
                    show()
                }
            }
        }
    }

    /**
     * Handles each response by its request type. Most payment types first hide the loading dialog
     * and then check rsp.code. Note that code is compared with the string "1000" for some response
     * classes, with the number 1000 for others, and with 0 for CHECK_LOGIN.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_POINTCARD_SURPLUS -> {
                Logger.d("获取点卡余额请求成功")
                pointLoadingPb.visibility = View.GONE
                pointTv.visibility = View.VISIBLE
                // A new balance always turns the switch off, so that a price based on the old
                // points is not used.
                if (pointCardSurplusSwitch.isChecked) {
                    pointCardSurplusSwitch.isChecked = false
                }
                val rsp = httpStatus.rsp as NormalRsp
                // On a non-"1000" code the points become "0" and the label turns into a "重试"
                // button that requests the balance again.
                if (rsp.code != "1000") {
                    pointTv.text = "重试"
                    pointCard = "0"
                    pointTv.setTextColor(resources.getColor(R.color.white_50))
                    pointTv.setOnClickListener {
                        val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                        viewModel.getPointCardSurplus(userName, token)
                    }
                } else {
                    // If data is null or empty the points become "0". Otherwise the server text is
                    // stored as it is, and the next line's toFloat() would throw
                    // NumberFormatException if that text is not a number. For example, "12.5"
                    // enables the switch, while "0" or "0.00" keep it disabled.
                    pointCard = if (rsp.data.isNullOrEmpty()) "0" else rsp.data
                    pointCardSurplusSwitch.isEnabled = pointCard.toFloat() > 0
                    pointTv.setTextColor(resources.getColor(R.color.white))
                    pointTv.text = "剩余点数: " + if (rsp.data.isNullOrEmpty()) "0.00" else rsp.data
                }
            }
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息请求成功")
                swipeLayout.isRefreshing = false
                val rsp = httpStatus.rsp as RechargeInfoRsp
                if (rsp.code == "1000") {
                    rsp.data?.let { data ->
                        data.grade?.run {
                            // A new adapter is built only when the list has at least one grade.
                            // Otherwise the list on screen stays as it was.
                            if (size > 0) {
                                // customizedProduct is asserted non-null here, so a response that
                                // has grades but no customizedProduct throws.
                                customizedProduct = data.customizedProduct!!
                                initAdapter(this)
                            }
                        }
                    }
                } else {
                    RxToast.error(rsp.message.isNullOrBlank().let {
                        if (it) {
                            "获取充值列表失败（${rsp.code}）"
                        } else {
                            "${rsp.code}:${rsp.message}"
                        }
                    })
                }
            }
            // A successful order goes straight to orderPayment, which shows the channels returned
            // with the order. Both outTradeNo and data are asserted non-null.
            HttpReqType.PAY -> {
                hideLoadingDialog()
                Logger.d("生成订单请求成功")
                val rsp = httpStatus.rsp as PayRsp
                if (rsp.code != "1000") {//生成订单失败
                    RxToast.error(rsp.message.isNullOrBlank().let {
                        if (it) {
                            "订单生成失败（${rsp.code}）"
                        } else {
                            "${rsp.code}:${rsp.message}"
                        }
                    })
                } else {
                    //生成订单成功
                    outTradeNo = rsp.data?.outTradeNo!!
                    val payurl = rsp.data?.payUrl.toString()
                    orderPayment(rsp.data!!)
                    Logger.e("支付url：" + payurl)
                }
            }
            HttpReqType.PURE_POINT_CARD_PAYMENT -> {
                Logger.d("纯点卡支付请求成功")
                // The balance is requested again before the code is checked, so the points label
                // refreshes whether the payment succeeded or failed.
                val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                viewModel.getPointCardSurplus(userName,token)
                hideLoadingDialog()
                val rsp = httpStatus.rsp as NormalMessageRsp
                if (rsp.code != "1000") {
                    RxToast.error(rsp.message.isNullOrBlank().let {
                        if (it) {
                            "点卡支付失败（${rsp.code}）"
                        } else {
                            "${rsp.code}:${rsp.message}"
                        }
                    })
                } else {
                    RxToast.success("点卡支付成功")
                    Logger.d("点卡支付成功更新有效期")
                    // The points payment succeeded, so checkLogin fetches the new expiry. The
                    // CHECK_LOGIN branch below handles the response.
                    viewModel.checkLogin()
                }

            }
            // Shows the returned code_url as a QR code, together with a "done" button that asks
            // for the status of outTradeNo.
            HttpReqType.QRPAY -> {
                hideLoadingDialog()
                val rsp = httpStatus.rsp as QRPayRsp
                if (rsp.code != 1000) {
                    RxToast.error("获取支付二维码失败，请联系客服")
                } else {
                    val codeUrl = rsp.data?.code_url
                    outTradeNo = rsp.data?.outTradeNo!!
                    activity?.run {
                        // The user can close the dialog with Back or a tap outside. In code it is
                        // dismissed after a status query reports payment.
                        qrPayDialog = MaterialDialog(this).apply {
                            cancelable(true)
                            cornerRadius(null, R.dimen.dp_10)
                            customView(R.layout.qrpay_dialog_layout, null, false, true, false)
                            getCustomView().run {
                                // mPayType "1" chooses the qr_pay_note_zfb note. Any other value
                                // chooses qr_pay_note_wx.
                                if(mPayType=="1"){
                                    findViewById<TextView>(R.id.tv_qr_pay_note).setText(R.string.qr_pay_note_zfb)
                                }else {
                                    findViewById<TextView>(R.id.tv_qr_pay_note).setText(R.string.qr_pay_note_wx)
                                }

                                val ivQR: ImageView = findViewById(R.id.iv_qr)
                                // The order's code_url drawn as the QR code to scan.
                                codeUrl?.let { url ->
                                    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 400, 400)
                                    // Copies the 400×400 BitMatrix into an RGB_565 bitmap one
                                    // pixel at a time, black where a bit is set and white
                                    // elsewhere, which is 160000 setPixel calls. If code_url is
                                    // null the image stays empty.
                                    ivQR.setImageBitmap(Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565).apply {
                                        for (x in 0 until width) for (y in 0 until height) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                                    })
                                }
                                // This starts a QRPAYSTATU request. Its result arrives in the
                                // QRPAYSTATU branch below, which closes this dialog only once
                                // payment is confirmed.
                                findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener {
                                    showLoadingDialog("正在查询支付结果...")
                                    viewModel.codePayStatus(outTradeNo)
                                }
                            }
                            show()
                        }

                    }
                }
            }
            // A failed query leaves the QR dialog open, so the user can pay and tap "done" again.
            HttpReqType.QRPAYSTATU -> {
                hideLoadingDialog()
                val rsp = httpStatus.rsp as QRPayStatusRsp
                if (rsp.code != 1000) {
                    RxToast.error("未查询到已支付，请重试")

                } else {
                    RxToast.success("支付成功，正在更新用户信息")
                    qrPayDialog?.dismiss()
                    viewModel.checkLogin()
                }
            }

            // Answers the confirm dialog that goWebPay opens. Its code is a string, unlike the
            // numeric codes in the QR status branches.
            HttpReqType.WEBPAYQUERY -> {
                hideLoadingDialog()
                val rsp = httpStatus.rsp as NormalMessageRsp
                if (rsp.code == "1000") {
                    RxToast.success("支付成功，正在更新用户信息")
                    qrPayDialog?.dismiss()
                    viewModel.checkLogin()
                } else {
                    RxToast.error("未查询到已支付，请重试")
                }
            }

            // The loading dialog is not touched here. A successful order opens payUrl with
            // ACTION_VIEW, so whatever app handles that URI takes over. A null data does nothing.
            HttpReqType.unionPay -> {
                val rsp = httpStatus.rsp as PayRsp
                if (rsp.code != "1000") {//生成订单失败
                    RxToast.error(rsp.message.isNullOrBlank().let {
                        if (it) {
                            "订单生成失败（${rsp.code}）"
                        } else {
                            "${rsp.code}:${rsp.message}"
                        }
                    })
                } else {
                    if (rsp.data != null) {
                        val uri = Uri.parse(rsp.data!!.payUrl)
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }

                }
            }

            // Only a CheckLoginRsp with code 0 updates anything. It stores expired, which defaults
            // to true when missing, and vpn_valid_period, which defaults to 0, and then has the
            // main activity and each attached NewAccFragment redraw their expiry.
            HttpReqType.CHECK_LOGIN ->{
                Logger.d("支付成功更新有效期")
                val rsp = httpStatus.rsp
                if (rsp is CheckLoginRsp) {
                    if(rsp.code!=null&&rsp.code==0){
                        Logger.d("支付成功更新有效期${activity}")
                        val expired = rsp.data?.expired
                        val phMMKV = MMKV.defaultMMKV()
                        phMMKV.encode("expired", expired ?: true)
                        phMMKV.encode("vpn_valid_period", rsp.data?.vpnExpireTime?:0L)
                        (activity as? NewMainActivity)?.run {
                            setExpireDate()
                            // Looks through the main activity's fragments, because the account
                            // screen that shows the expiry may be a different fragment from this
                            // one.
                            for(f in fragments){
                                (f as? NewAccFragment)?.let {
                                    it.setExpireDate()
                                 }
                              }
                        }
                     }else{
                        Logger.d("微信或者支付宝支付成功更新有效期失败：${rsp.code}${rsp.msg}")
                   }
               }
           }
            // Handled in the same way as the QR and web status results: on code 1000 it closes the
            // payment dialog and refreshes the login data.
            HttpReqType.BILAIPAYSTATUS -> {
                hideLoadingDialog()
                val rsp = httpStatus.rsp as BiLaiPayStatusRsp
                if (rsp.code != 1000) {
                    RxToast.error("未查询到已支付，请重试")

                } else {
                    RxToast.success("支付成功，正在更新用户信息")
                    qrPayDialog?.dismiss()
                    viewModel.checkLogin()
                }
            }
            // Only hides the loading dialog. The response itself is not read.
            HttpReqType.BILAIPAY -> {
                hideLoadingDialog()
            }
            else -> {}
        }
    }

    // 按订单返回的支付渠道显示可选的支付方式
    private fun orderPayment(data: Trade) {
        // Nothing happens when payType is null. An empty list still opens the dialog, with no
        // channel shown.
        if (data.payType != null) {
            activity?.run {
                MaterialDialog(this).apply {
                    cancelable(true)
                    cornerRadius(null, R.dimen.dp_10)
                    customView(R.layout.backup_payment_dialog, null, false, true, false)
                    // Each entry shows the row for its payModel and the icon for its payType. If
                    // two entries share a model and type, the later entry's label and click
                    // listener replace the earlier one's.
                    for (type in data.payType!!) {
                        // Model 10 uses the aggregate row, with icons for type 1 (ivAlipay) and
                        // type 2 (ivWechatPay). Model 11 uses the quick-payment row and handles
                        // only type 1. Other combinations are ignored.
                        if (type.payModel == 10) {
                            findViewById<LinearLayout>(R.id.llAggregatePayment).visibility = View.VISIBLE
                            val aggregatePayTv = findViewById<TextView>(R.id.JUhePay)
                            aggregatePayTv.visibility = View.VISIBLE
                            aggregatePayTv.text = type.payChannel
                            if (type.payType == 1) {
                                val alipayIv = findViewById<AppCompatImageView>(R.id.ivAlipay)
                                alipayIv.visibility = View.VISIBLE
                                alipayIv.setOnClickListener {
                                    val payModel = type.payModel
                                    val payType = type.payType
                                    val payParam = type.payParam
                                    // Inside this branch the model and type were already matched
                                    // as 10 and 1, and the fallback passes those same values. In
                                    // effect it only fills in a fixed payParam when the entry has
                                    // none.
                                    if (payModel != null && payType != null && payParam != null) {
                                        viewModel.orderPayment(data, payModel, payType, payParam)
                                    } else {
                                        viewModel.orderPayment(data, 10, 1, "ip@影猫充值")
                                    }
                                }
                            } else if (type.payType == 2) {
                                val wechatPayIv = findViewById<AppCompatImageView>(R.id.ivWechatPay)
                                wechatPayIv.visibility = View.VISIBLE
                                wechatPayIv.setOnClickListener {
                                    val payModel = type.payModel
                                    val payType = type.payType
                                    val payParam = type.payParam
                                    // Same rule as the Alipay icon, here with model 10 and type 2.
                                    if (payModel != null && payType != null && payParam != null) {
                                        viewModel.orderPayment(data, payModel, payType, payParam)
                                    } else {
                                        viewModel.orderPayment(data, 10, 2, "ip@影猫充值")
                                    }
                                }
                            }
                        } else if (type.payModel == 11) {
                            // Same handling for model 11, which has only a type-1 icon
                            // (ivQuickPayment) and the same fallback payParam.
                            findViewById<LinearLayout>(R.id.llQuickPayment).visibility = View.VISIBLE
                            val quickPayTv = findViewById<TextView>(R.id.KJPay)
                            quickPayTv.visibility = View.VISIBLE
                            quickPayTv.text = type.payChannel
                            if (type.payType == 1) {
                                val quickPaymentIv = findViewById<AppCompatImageView>(R.id.ivQuickPayment)
                                quickPaymentIv.visibility = View.VISIBLE
                                quickPaymentIv.setOnClickListener {
                                    val payModel = type.payModel
                                    val payType = type.payType
                                    val payParam = type.payParam
                                    if (payModel != null && payType != null && payParam != null) {
                                        viewModel.orderPayment(data, payModel, payType, payParam)
                                    } else {
                                        viewModel.orderPayment(data, 11, 1, "ip@影猫充值")
                                    }
                                }
                            }
                        }
                    }
                    // The back icon is the only control in this layout that closes the dialog.
                    // Picking a channel does not close it.
                    getCustomView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
                        dismiss()
                    }
                    show()
                }
            }
        }
    }

    /**
     * Opens the pay URL in BZYWebViewNormal and waits for a result, then puts a confirm dialog on
     * top that cannot be cancelled. The dialog stays until the user either queries the status or
     * taps cancel.
     */
    fun goWebPay(it: Activity, realPayUrl: String) {
        val intent = Intent(context, BZYWebViewNormal::class.java)
        intent.putExtra("pay_type", "2")
        intent.putExtra("url", realPayUrl)
        intent.putExtra("wx_pay_outTradeNo", wx_pay_outTradeNo)
        // The result comes back to onActivityResult under REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY.
        startActivityForResult(intent, REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY)

        qrPayDialog = MaterialDialog(it).apply {
            cancelable(false)
            cornerRadius(null, R.dimen.dp_10)
            customView(R.layout.payconfirm_dialog_layout, null, false, true, false)
            getCustomView().run {
                findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener {
                    showLoadingDialog("正在查询支付结果...")
                    // The query uses outTradeNo, the order saved by the PAY or QRPAY response, not
                    // the wx_pay_outTradeNo extra passed above. Its result arrives in the
                    // WEBPAYQUERY branch.
                    viewModel.webPayStatus(outTradeNo)
                }
                findViewById<TextView>(R.id.tv_pay_cancle).setOnClickListener {
                    dismiss()
                }
            }
            show()
        }
    }

    /**
     * Any failure first cancels the loading dialog and then shows one error toast. The toast text
     * depends on the request type.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (rxDialogShapeLoading != null && rxDialogShapeLoading!!.isShowing) {
            rxDialogShapeLoading!!.cancel()
        }
        if (HttpReqType.CHECK_LOGIN == httpStatus.reqType) {
            Logger.d("微信或者支付宝支付成功更新有效期异常")
        }
        // The default text stays only for APP_WX_PAY, which does not set its own. Types without a
        // branch, such as QRPAYSTATU, unionPay and CHECK_LOGIN, go to else.
        var msg = "微信支付异常"
        when (httpStatus.reqType) {

            HttpReqType.GET_POINTCARD_SURPLUS -> {

                Logger.d("获取点卡余额异常" + httpStatus.msg)
                // A failed balance request turns the switch off and makes the label a "重试" button.
                // The switch stays disabled from httpLoading.
                if (pointCardSurplusSwitch.isChecked) {
                    pointCardSurplusSwitch.isChecked = false
                }
                pointLoadingPb.visibility = View.GONE
                pointTv.visibility = View.VISIBLE
                pointTv.text = "重试"
                pointTv.setOnClickListener {
                    val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                    val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                    viewModel.getPointCardSurplus(userName, token)
                }
                msg = "获取点卡余额异常"

            }
            HttpReqType.GET_RECHARGE_INFO -> {

                Logger.d("获取充值续费信息异常" + httpStatus.msg)
                // Stops the swipe spinner. The list already on screen is kept.
                swipeLayout.isRefreshing = false

                msg = "获取充值续费信息异常"
            }
            HttpReqType.PAY -> {

                Logger.d("获取支付订单号异常" + httpStatus.msg)
                msg = "获取支付订单号异常"
            }
            HttpReqType.APP_ALI_PAY -> {

                Logger.d("支付宝支付异常" + httpStatus.msg)
                msg = "支付宝支付异常"
            }
            HttpReqType.APP_WX_PAY -> {

                Logger.d("微信支付异常" + httpStatus.msg)
            }

            HttpReqType.PURE_POINT_CARD_PAYMENT -> {

                Logger.d("纯点卡支付异常" + httpStatus.msg)
                msg = "纯点卡支付异常"
            }
            HttpReqType.QRPAY -> {

                msg = "获取付款二维码异常"
            }

            HttpReqType.WEBPAYQUERY -> {

                msg = "查询支付结果失败"
            }

            HttpReqType.BILAIPAY -> {

                msg = "获取支付信息失败"
            }
            HttpReqType.BILAIPAYSTATUS -> {
                msg = "查询支付结果失败"
            }
            else -> {
                // The text names the request type, for example "请求异常CHECK_LOGIN" when refreshing
                // the login data after a payment fails.
                msg = "请求异常${httpStatus.reqType}"
                Logger.d("${httpStatus.reqType}" + "请求异常" + httpStatus.msg)
            }

        }

        RxToast.error(msg)


    }
    /**
     * Only results for the web-pay request code are read. The two success codes from
     * BZYWebViewActivity and the result 1001 all refresh the login data, and any other result,
     * such as a plain back press, does nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY) {
            when (resultCode) {
                // This path does not close qrPayDialog. The confirm dialog from goWebPay stays on
                // screen until the user taps one of its buttons.
                BZYWebViewActivity.WX_PAY_SUCCESS, BZYWebViewActivity.ALI_PAY_SUCCESS -> {
                     viewModel.checkLogin()
                    RxToast.success("支付成功，正在更新信息",Toast.LENGTH_LONG);
                    Log.e("data","微信或者支付宝支付成功更新有效期")
                }

                1001 -> {
                    //回调成功
                    RxToast.success("支付成功，正在更新信息",Toast.LENGTH_LONG);
                    viewModel.checkLogin()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds a new adapter for each grade list, so a refresh also resets the highlighted row.
     */
    private fun initAdapter(recharge: List<Grade>) {
        val adapter = RechargeListAdapter(R.layout.recharge_list_item_layout)
        adapter.animationEnable = false
        rechargeListRv.layoutManager = LinearLayoutManager(CommonUtils.getApp())
        adapter.setList(recharge)
        rechargeListRv.adapter = adapter
        // A tap on the row that is already highlighted returns before the price is recalculated. A
        // tap on another row moves the highlight and redraws the list.
        adapter.setOnItemClickListener { _adapter, view, position ->
            val any = _adapter.getItem(position)
            Logger.d("################" + any.toString())
            if (any is Grade) {
                // selectedGrade is set before the early return. This means a tap on the
                // highlighted row still selects its grade again after a refresh has cleared it,
                // but the button text is not updated.
                selectedGrade = any
                if (adapter.getSelectorPosition() != position) {
                    adapter.setSelectorPosition(position)
                    adapter.notifyDataSetChanged()
                } else {
                    return@setOnItemClickListener
                }
                // The price shown is what is left after points when the switch is on. For example,
                // points 30 and amount 50 show ¥20.00, and amount 20 shows ¥0.00. With the switch
                // off the full amount is shown. A null amount leaves the text unchanged.
                selectedGrade!!.amount?.toFloat()?.let {
                    val decimalFormat = DecimalFormat("¥#0.00")
                    if (pointCardSurplusSwitch.isChecked) {
                        val toFloat = pointCard.toFloat()
                        // The switch can already be on from an earlier, cheaper grade. In that
                        // case this shows the remainder, and the pay button then creates an order
                        // because the points do not cover the amount.
                        if (it > toFloat) {
                            tv_pay.text = "立即支付(${decimalFormat.format(it - toFloat)})"
                        } else {
                            tv_pay.text = "立即支付(¥0.00)"
                        }
                    } else {
                        tv_pay.text = "立即支付(${decimalFormat.format(it)})"
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    companion object {
        /**
         * Request code for BZYWebViewNormal, started from goWebPay and matched in
         * onActivityResult.
         */
        const val REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY = 1000
    }
}
