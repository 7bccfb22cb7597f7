/*
 * Shows the user's expense records in a paged list with pull-to-refresh and automatic load-more.
 * onStart, each pull and each load-more ask ExpensesRecordVM for the page held in the shared
 * mPageInfo. The httpLoading, httpSuccess and httpFailure overrides handle only EXPENSES_RECORD
 * results. They use mPageInfo to choose between replacing and appending the list, and to decide
 * whether the pull spinner belongs to the request.
 */
package com.quaterix.clash.act

import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseActivity
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.ExpensesRecordRsp
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.adapter.ExpensesRecordAdapter

class ExpensesRecordActivity : BaseActivity() {

    private lateinit var swipeLayout : SwipeRefreshLayout
    private lateinit var expensesRecordRv : RecyclerView
    private lateinit var expensesRecordAdapter : ExpensesRecordAdapter
    /**
     * Page cursor read both when a request is built and when its result is handled. It advances
     * only in httpSuccess after records are shown, so a failed request leaves it unchanged and the
     * next load asks for the same page.
     */
    private val mPageInfo = PageInfo()
    private lateinit var expensesRecordVM : ExpensesRecordVM


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expenses_record)
        showTitleBar("消费记录")
        expensesRecordVM = ViewModelProvider(this).get(ExpensesRecordVM::class.java)
        observe(this,expensesRecordVM)
        // initView must run before initAdapter, which sets the RecyclerView's adapter, and
        // initAdapter before initLoadMore, which reads the adapter's loadMoreModule; otherwise a
        // lateinit field is read before assignment and throws.
        initView()
        initAdapter()
        initRefreshLayout()
        initLoadMore()
    }

    private fun initView() {
        swipeLayout = findViewById(R.id.swipeLayout)
        expensesRecordRv = findViewById(R.id.rv_expenses_record)
        expensesRecordRv.layoutManager = LinearLayoutManager(this)
    }

    private fun initAdapter() {
        expensesRecordAdapter = ExpensesRecordAdapter()
        expensesRecordAdapter.animationEnable = true
        expensesRecordRv.adapter = expensesRecordAdapter
    }

    private fun initRefreshLayout() {
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        swipeLayout.setOnRefreshListener {
            refresh()
        }
    }

    private fun initLoadMore() {
        expensesRecordAdapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        expensesRecordAdapter.loadMoreModule.isAutoLoadMore = true
        // With this off, load-more does not fire when the first page doesn't fill the screen, so a
        // short first page doesn't immediately trigger a request for the next one.
        expensesRecordAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    /**
     * Runs every time the activity comes to the foreground, so the list is reloaded from the first
     * page each time, not only at creation.
     */
    override fun onStart() {
        super.onStart()
        refresh()
    }

    private fun refresh() {
        // Load-more is switched off while the cursor is reset and the first page loads, so its
        // listener cannot fire meanwhile; httpSuccess switches it back on.
        expensesRecordAdapter.loadMoreModule.isEnableLoadMore = false
        mPageInfo.reset()
        loadFirstPage()
    }

    private fun loadFirstPage() {
        expensesRecordVM.getExpensesRecord(mPageInfo)
    }

    private fun loadMore() {
        expensesRecordVM.getExpensesRecord(mPageInfo)
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        if (httpStatus.reqType == HttpReqType.EXPENSES_RECORD) {
            // Only a first-page request shows the pull spinner; load-more requests leave it alone.
            if (mPageInfo.isFirstPage()) {
                swipeLayout.isRefreshing = true
            }
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        if (httpStatus.reqType == HttpReqType.EXPENSES_RECORD) {
            // Captured before nextPage moves the cursor, so the spinner and the empty-result
            // branch refer to the request that just finished.
            val isFirstPage = mPageInfo.isFirstPage()
            if (isFirstPage) {
                swipeLayout.isRefreshing = false
            }
            // Any successful response re-enables load-more, even one with an error code or no
            // data.
            expensesRecordAdapter.loadMoreModule.isEnableLoadMore = true
            val rsp = httpStatus.rsp
            if (rsp is ExpensesRecordRsp) {
                // Only code 1000 is treated as success; any other code shows the code and message
                // and marks load-more as failed.
                if (rsp.code == "1000") {
                    if (rsp.data != null) {
                        val expensesRecords = rsp.data?.expensesRecords
                        if (expensesRecords != null && expensesRecords.isNotEmpty()) {
                            // Still the cursor from before nextPage, so a pull-to-refresh result
                            // replaces the list while later pages are appended.
                            if (mPageInfo.isFirstPage()) {
                                expensesRecordAdapter.setList(expensesRecords)
                            } else {
                                expensesRecordAdapter.addData(expensesRecords)
                            }
                            mPageInfo.nextPage()
                            // fewer records than the requested page size means this was the last page
                            if (expensesRecords.size < 5) {
                                expensesRecordAdapter.loadMoreModule.loadMoreEnd()
                            } else {
                                expensesRecordAdapter.loadMoreModule.loadMoreComplete()
                            }
                        } else {
                            // A null or empty record list means there is nothing more to load; on
                            // the first page it also clears the records shown before.
                            if (isFirstPage) expensesRecordAdapter.setList(null)
                            expensesRecordAdapter.loadMoreModule.loadMoreEnd()
                        }
                    } else {
                        // A success code with no data ends this load-more round but, unlike an
                        // empty record list, leaves further loading enabled.
                        expensesRecordAdapter.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    RxToast.error(rsp.code + rsp.message)
                    expensesRecordAdapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (httpStatus.reqType == HttpReqType.EXPENSES_RECORD) {
            val isFirstPage = mPageInfo.isFirstPage()
            if (isFirstPage) {
                swipeLayout.isRefreshing = false
            }
            RxToast.error("获取订单信息异常")
            expensesRecordAdapter.loadMoreModule.loadMoreFail()
        }
    }
}
