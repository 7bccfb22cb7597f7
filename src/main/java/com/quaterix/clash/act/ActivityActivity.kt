/*
 * Shows a paged, pull-to-refresh list of activity entries and opens a dialog for the entry the
 * user taps. Loads go through the ViewModel, and results come back through the httpLoading,
 * httpSuccess and httpFailure callbacks, which handle only GetActivity requests. mPageInfo is the
 * shared cursor: refresh resets it, each non-empty page advances it, and isFirstPage decides
 * whether rows replace or append and whether the refresh spinner is touched. A tapped entry whose
 * redirect link contains "BindAccount" gets a bind-account dialog; any other entry gets a dialog
 * that copies a command to the clipboard and can open the link.
 */
package com.quaterix.clash.act

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseActivity
import com.quaterix.clash.listener.MyAdapterListener
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.Activity_
import com.quaterix.clash.net.http.entity.GetActivityRsp
import com.quaterix.clash.util.CommonUtils
import com.quaterix.clash.util.Utils
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.adapter.GetActivityAdapter
import com.quaterix.clash.view.dialog.DialogBandChoose
import com.tencent.mmkv.MMKV

class ActivityActivity : BaseActivity() {


    /**
     * Page cursor read and changed by refresh, loadMore and the success callback.
     */
    private val mPageInfo = PageInfo()
    private lateinit var getActivityAdapter: GetActivityAdapter
    private lateinit var activityRv: RecyclerView
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var activityAtyVM: ActivityAtyVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_activity)
        showTitleBar("活动")
        activityAtyVM = ViewModelProvider(this).get(ActivityAtyVM::class.java)
        observe(this, activityAtyVM)
        // initView must run before initAdapter, which attaches the adapter to activityRv;
        // initAdapter must run before initLoadMore, which configures that adapter's load-more
        // module.
        initView()
        initAdapter()
        initRefreshLayout()
        initLoadMore()
    }

    private fun initView() {
        swipeLayout = findViewById(R.id.swipeLayout)
        activityRv = findViewById(R.id.rv_expenses_record)
        activityRv.layoutManager = LinearLayoutManager(this)
    }


    private fun initAdapter() {
        getActivityAdapter = GetActivityAdapter(
            R.layout.get_activity_item_layout,
            object : MyAdapterListener {
                override fun onMyItemChildClickListener(itemBean: Activity_) {
                    // This is a case-sensitive substring test, so any link containing
                    // "BindAccount" anywhere gets the bind dialog.
                    if (itemBean.redirectLink.contains("BindAccount")) {
                        showBindAccDialog(itemBean)
                    } else {
                        showActDialog(itemBean)
                    }
                }
            }
        )
        getActivityAdapter.animationEnable = true
        activityRv.adapter = getActivityAdapter
    }

    private fun showActDialog(bean: Activity_) {
        val userCommand =
            MMKV.defaultMMKV().decodeString("userCommand", "")!!
        // The command is copied as soon as the dialog opens, even if the user then cancels.
        copyToClipboard("领会员$userCommand")

        val dialog = MaterialDialog(this)
            .cancelable(false)
            .cornerRadius(res = R.dimen.dp_10)
            .customView(
                R.layout.act_dialog_layout,
                scrollable = false,
                noVerticalPadding = true,
                horizontalPadding = false
            )
        // Confirm hands the link to ACTION_VIEW and then closes the dialog.
        dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener {
            goLink(bean.redirectLink)
            dialog.dismiss()
        }
        dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_cancle).setOnClickListener {
            dialog.dismiss()
        }
        dialog.getCustomView().findViewById<TextView>(R.id.act_dia_title).text = bean.title
        dialog.getCustomView().findViewById<TextView>(R.id.tv_act_info).text = bean.content
        dialog.getCustomView().findViewById<TextView>(R.id.tv_act_tz).text =
            "跳转链接: " + bean.redirectLink
        dialog.getCustomView().findViewById<TextView>(R.id.tv_act_com).text =
            "口令: 领会员$userCommand" + " (已复制,加群后发送)"

        dialog.show()
    }

    private fun showBindAccDialog(bean: Activity_) {
        val userAcc =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        // A saved username that looks like an email or phone number counts as already bound, so
        // only a toast is shown and no dialog opens.
        if (Utils.isEmail(userAcc) || Utils.isPhoneNumber(userAcc)) {
            RxToast.info("您的账号已绑定,无需再次绑定")
            return
        }

        val dialog = MaterialDialog(this)
            .cancelable(false)
            .cornerRadius(res = R.dimen.dp_10)
            .customView(
                R.layout.act_dialog_layout,
                scrollable = false,
                noVerticalPadding = true,
                horizontalPadding = false
            )
        // Reuses the activity dialog layout: the confirm button is relabelled to start the bind
        // choice, and the link and command rows are hidden below.
        dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish).apply {
            text = "绑定"
            setOnClickListener {
                showBingDialogChoose()
                dialog.dismiss()
            }
        }

        dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_cancle).setOnClickListener {
            dialog.dismiss()
        }
        dialog.getCustomView().findViewById<TextView>(R.id.act_dia_title).text = bean.title
        dialog.getCustomView().findViewById<TextView>(R.id.tv_act_info).text = bean.content
        dialog.getCustomView().findViewById<TextView>(R.id.tv_act_tz).visibility = View.GONE
        dialog.getCustomView().findViewById<TextView>(R.id.tv_act_com).visibility = View.GONE
        dialog.show()
    }

    private fun goLink(url: String) {
        val uri: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        startActivity(intent)
    }

    private fun copyToClipboard(text: String) {
        val clipboard =
            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", text)
        clipboard.setPrimaryClip(clip)
        RxToast.info("口令已复制,加群后请手动发送.")
    }

    private fun initRefreshLayout() {
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        swipeLayout.setOnRefreshListener { refresh() }
    }

    private fun initLoadMore() {
        // Auto load-more requests the next page when the list is scrolled near its end. Disabling
        // it for pages that do not fill the screen stops a short first page from triggering an
        // immediate second request.
        getActivityAdapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
        getActivityAdapter.loadMoreModule.isAutoLoadMore = true
        getActivityAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    override fun onStart() {
        super.onStart()
        // Reloads from page one every time the screen becomes visible, including on return from
        // BandPhoneActivity or from the opened link.
        refresh()
    }

    private fun refresh() {
        // Load-more stays off while page one is being fetched, so scrolling cannot start a second
        // request against the just-reset cursor; httpSuccess turns it back on.
        getActivityAdapter.loadMoreModule.isEnableLoadMore = false
        mPageInfo.reset()
        loadMore()
    }

    private fun loadMore() {
        // Refresh and paging both end here; the page requested is whatever mPageInfo currently
        // holds.
        activityAtyVM.getActivity(mPageInfo)
    }

    private fun showBingDialogChoose() {
        val mBandDialog = DialogBandChoose(this)
        mBandDialog.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener {
            override fun onBandClick(isPhone: Boolean) {
                val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                // Tells BandPhoneActivity whether the user chose phone binding.
                intent.putExtra("isPhone", isPhone)
                startActivity(intent)
            }
        })
        mBandDialog.show()
    }


    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        if (httpStatus.reqType != HttpReqType.GetActivity) return
        // Only page-one loads show the swipe spinner; later pages rely on the adapter's load-more
        // footer.
        if (mPageInfo.isFirstPage) {
            swipeLayout.isRefreshing = true
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        if (httpStatus.reqType != HttpReqType.GetActivity) return
        // Captured before nextPage runs below, so it still describes the page this response
        // belongs to.
        val firstPage = mPageInfo.isFirstPage
        if (firstPage) {
            swipeLayout.isRefreshing = false
        }
        // Re-enabled for every GetActivity success, whatever the body turns out to contain.
        getActivityAdapter.loadMoreModule.isEnableLoadMore = true
        // A payload of any other type returns here and leaves the footer state unchanged.
        if (httpStatus.rsp !is GetActivityRsp) return
        val rsp = httpStatus.rsp
        if (rsp.code != 200) {
            // The toast joins code and message directly, e.g. 500 followed by the server message.
            RxToast.error(rsp.code.toString() + rsp.message)
            getActivityAdapter.loadMoreModule.loadMoreFail()
            return
        }
        if (rsp.data == null) {
            // A null body completes the load without advancing the page, so the next load-more
            // asks for the same page again.
            getActivityAdapter.loadMoreModule.loadMoreComplete()
            return
        }
        // A missing or empty list ends paging without advancing the page; on page one it also
        // clears the rows of the list before.
        val list = rsp.data.data?.list
        if (list == null || list.size == 0) {
            if (firstPage) getActivityAdapter.setList(null)
            getActivityAdapter.loadMoreModule.loadMoreEnd()
            return
        }
        // Still reports the same page as firstPage, because nextPage has not run yet.
        if (mPageInfo.isFirstPage) {
            getActivityAdapter.setList(list)
        } else {
            getActivityAdapter.addData(list)
        }
        mPageInfo.nextPage()
        // A page with fewer than five rows is treated as the last one. For example, three rows end
        // paging, while five rows let the next scroll request the following page. The cursor
        // advances in both cases.
        if (list.size < 5) {
            getActivityAdapter.loadMoreModule.loadMoreEnd()
        } else {
            getActivityAdapter.loadMoreModule.loadMoreComplete()
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (httpStatus.reqType != HttpReqType.GetActivity) return
        // On failure the page does not advance, so loadMoreFail's retry asks for the same page.
        val firstPage = mPageInfo.isFirstPage
        if (firstPage) {
            swipeLayout.isRefreshing = false
        }
        RxToast.error("获取活动信息异常")
        getActivityAdapter.loadMoreModule.loadMoreFail()
    }

}
