/*
 * Covers the recharge tab, the web pay screens and the expense records against the test server.
 * rechargeTab() logs in, optionally adds points, opens the main screen (or a recreated one) and
 * waits until the fragment shows its balance and four plans. choose() and the other
 * RechargeFragment extensions then drive its views and view model. Several tests post HttpStatus
 * values straight into the view model's statusData to give the fragment an answer without a
 * request. AlipayResults replaces the Alipay SDK's pay run so that results can be returned by hand
 * through the queued H5PayCallback.
 */
package com.quaterix.clash

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.util.H5PayResultModel
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.quaterix.clash.act.ExpensesRecordActivity
import com.quaterix.clash.act.NewMainActivity
import com.quaterix.clash.fragment.recharge.BackupRechargeActivity
import com.quaterix.clash.fragment.NewAccFragment
import com.quaterix.clash.fragment.recharge.RechargeFragment
import com.quaterix.clash.fragment.recharge.RechargeViewModel
import com.quaterix.clash.fragment.recharge.stripe.CheckoutActivity
import com.quaterix.clash.base.BaseViewMode
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.NetService
import com.quaterix.clash.net.http.entity.NormalRsp
import com.quaterix.clash.net.http.entity.QRPayData
import com.quaterix.clash.net.http.entity.QRPayRsp
import com.quaterix.clash.view.adapter.ExpensesRecordAdapter
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.quaterix.clash.webview.BZYWebViewActivity
import com.quaterix.clash.webview.BZYWebViewNormal
import com.quaterix.clash.webview.BZYWebViewOther
import com.quaterix.clash.webview.BZYWebViewOtherBiLai
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class RechargeTest : AppTest() {

    // ---- job 1: the recharge tab ----

    @Test
    fun rechargeTabOrdersAPlanOpensItsPayUrlAndQueriesTheOrder() {
        val (main, frag) = rechargeTab()
        val pay = frag.requireView().findViewById<TextView>(R.id.tv_pay)
        // A new account has 0 points, so the points switch is disabled.
        assertEquals("剩余点数: 0", frag.text(R.id.tv_point))
        assertFalse(frag.requireView().findViewById<Switch>(R.id.switch_balance).isEnabled)
        // Four plans are listed, and paying with none chosen is refused.
        assertEquals(4, frag.plans().adapter!!.itemCount)
        pay.performClick()
        assertEquals("请选择充值金额", toast())
        frag.choose(1)
        assertEquals("立即支付(¥68.00)", pay.text.toString())

        // Paying opens a channel dialog. Choosing Alipay starts ACTION_VIEW on a server /pay/ URL
        // whose last path segment is the order number, used later by payOrder and in the QR
        // answer.
        pay.performClick()
        assertTrue(waitUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true })
        val channels = ShadowDialog.getLatestDialog()
        assertTrue(texts(channels.window!!.decorView).containsAll(listOf("聚合支付", "快捷支付")))
        listOf(R.id.ivAlipay, R.id.ivWechatPay, R.id.ivQuickPayment).forEach { assertEquals(View.VISIBLE, channels.findViewById<View>(it).visibility) }
        channels.findViewById<View>(R.id.ivAlipay).performClick()
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        val payUrl = view.dataString!!
        assertTrue(payUrl, payUrl.startsWith(server.url + "/pay/"))

        // The pay-confirm dialog's status query: unpaid, then paid by the test's own call.
        frag.goWebPay(main, payUrl)
        val web = nextStarted()!!
        assertEquals(BZYWebViewNormal::class.java.name, web.component!!.className)
        val confirm = ShadowDialog.getLatestDialog()
        confirm.findViewById<View>(R.id.tv_pay_finish).performClick()
        assertTrue(waitUntil { toast() == "未查询到已支付，请重试" })
        assertTrue(confirm.isShowing)
        // An unpaid query leaves expired set. After server.payOrder the same button succeeds,
        // closes the dialog and refreshes the expiry by plan 1's 90 days.
        assertTrue(kv.decodeBool("expired"))
        server.payOrder(payUrl.substringAfterLast('/'))
        confirm.findViewById<View>(R.id.tv_pay_finish).performClick()
        assertTrue(waitUntil { toast() == "支付成功，正在更新用户信息" })
        assertFalse(confirm.isShowing)
        assertExpiryRefreshed(main, 90)

        // A pay screen's success code (1, 2 or 1001) also refreshes the account.
        shadowOf(main).receiveResult(web, 1001, null)
        assertEquals("支付成功，正在更新信息", toast())

        // A QR order shows its code to scan, in a dialog the user can leave unpaid.
        frag.viewModel().statusData.value = HttpStatus.Success(HttpReqType.QRPAY,
            QRPayRsp(1000, "success", QRPayData("weixin://wxpay/bizpayurl?pr=abc", payUrl.substringAfterLast('/'))))
        val qr = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(qr.isShowing)
        assertNotNull(qr.getCustomView().findViewById<ImageView>(R.id.iv_qr).drawable)
        qr.onBackPressed()
        assertFalse(qr.isShowing)
    }

    @Test
    fun pointsPayThePriceAndTheServerRefusesAShortBalance() {
        val (main, frag) = rechargeTab(points = 30)
        val pay = frag.requireView().findViewById<TextView>(R.id.tv_pay)
        val points = frag.requireView().findViewById<Switch>(R.id.switch_balance)
        assertEquals("剩余点数: 30", frag.text(R.id.tv_point))
        assertTrue(points.isEnabled)
        // Turning points on before a plan is chosen is refused, and the switch stays off.
        points.performClick()
        assertEquals("请选择套餐", toast())
        assertFalse(points.isChecked)

        // Plan 0 costs 25.00, which 30 points cover in full, so 0.00 is due.
        frag.choose(0)
        points.performClick()
        assertEquals("立即支付(¥0.00)", pay.text.toString())
        frag.choose(1) // 68 with 30 points: 38 still owed
        assertEquals("立即支付(¥38.00)", pay.text.toString())
        pay.performClick() // the points do not cover it: an order is made and its pay channels offered
        assertTrue(waitUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true })
        ShadowDialog.getLatestDialog().dismiss()
        // The order path spent no points, so the server balance is still 30.
        assertEquals(30, runBlocking { api().getPointCardSurplus(account()) }.data!!.toInt())
        // The first click turns points off, back to the full 68.00. Turning them on again for this
        // plan is refused with 点数不够.
        points.performClick()
        assertEquals("立即支付(¥68.00)", pay.text.toString())
        points.performClick()
        assertEquals("点数不够", toast())
        assertFalse(points.isChecked)
        assertEquals("立即支付(¥68.00)", pay.text.toString())

        // Points spent elsewhere since the balance loaded: the server refuses the payment.
        frag.choose(0)
        assertEquals("立即支付(¥25.00)", pay.text.toString())
        points.performClick()
        // A point payment for gradeId 1 made through the API takes 25 points behind the fragment's
        // back, leaving 30 - 25 = 5. The fragment's own point payment is then refused with code
        // 1017, and its balance reloads to 5.
        runBlocking { api().purePointCardPayment(account() + ("gradeId" to "1")) }
        pay.performClick()
        assertTrue(waitUntil { toast() == "1017:点数不足" })
        assertTrue(waitUntil { !points.isChecked && frag.text(R.id.tv_point) == "剩余点数: 5" })

        // 5 + 20 = 25, exactly plan 0's price. After a pull the point payment succeeds, leaves 0
        // and adds 30 days.
        server.givePoints(kv.decodeString("remember_username")!!, 20)
        pull(frag.requireView().findViewById(R.id.swipeLayout))
        assertTrue(waitUntil { frag.text(R.id.tv_point) == "剩余点数: 25" && frag.plans().findViewHolderForAdapterPosition(0) != null })
        frag.choose(0)
        points.performClick()
        pay.performClick()
        assertTrue(waitUntil { toast() == "点卡支付成功" })
        assertTrue(waitUntil { frag.text(R.id.tv_point) == "剩余点数: 0" })
        assertExpiryRefreshed(main, 30)
    }

    @Test
    fun aRecreatedMainScreenShowsThePaidExpiry() {
        // With recreated set, the main screen is built with setup() and then recreate(), so all
        // tabs are rebuilt.
        val (main, frag) = rechargeTab(points = 30, recreated = true)
        // The destroyed 加速 tab let go of its receiver.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver is NewAccFragment.ClashBP })
        // Plan 0 is paid fully with 30 points, and the expiry check must reach the recreated
        // screen's fragments.
        frag.choose(0)
        frag.requireView().findViewById<Switch>(R.id.switch_balance).performClick()
        frag.requireView().findViewById<TextView>(R.id.tv_pay).performClick()
        assertTrue(waitUntil { toast() == "点卡支付成功" })
        assertExpiryRefreshed(main, 30)
    }

    @Test
    fun balanceRetriesAfterAnErrorAndPullToRefreshClearsThePlan() {
        val (_, frag) = rechargeTab()
        val pay = frag.requireView().findViewById<TextView>(R.id.tv_pay)
        val token = kv.decodeString("ph_token")!!
        // A plan is chosen before the pull so the test can see the refresh clear it: the button
        // loses its price.
        frag.choose(0)
        // The stale token makes both the balance request and the plan request fail. The balance
        // becomes a retry label, and the plan error toast carries code 1004.
        kv.encode("ph_token", "stale")
        val swipe = frag.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        pull(swipe)
        assertEquals("立即支付", pay.text.toString())
        assertTrue(waitUntil { frag.text(R.id.tv_point) == "重试" })
        assertTrue(waitUntil { toast() == "1004:登录已失效，请重新登录" }) // the plan list asked again
        assertFalse(swipe.isRefreshing)
        pay.performClick()
        assertEquals("请选择充值金额", toast())

        kv.encode("ph_token", token)
        // A closed host makes the retry fail at the network, and a long wait is allowed for that
        // failure to arrive.
        kv.encode("current_host", closedUrl())
        frag.requireView().findViewById<View>(R.id.tv_point).performClick()
        assertTrue(waitUntil(30_000) { toast() == "获取点卡余额异常" })
        assertEquals("重试", frag.text(R.id.tv_point))
        kv.encode("current_host", server.url)
        frag.requireView().findViewById<View>(R.id.tv_point).performClick()
        assertTrue(waitUntil { frag.text(R.id.tv_point) == "剩余点数: 0" })

        // A balance with decimals, or with no data.
        val points = frag.requireView().findViewById<Switch>(R.id.switch_balance)
        // Answers posted straight into statusData: a decimal balance is shown as given and enables
        // the switch, while a null balance shows 0.00 and disables it.
        frag.viewModel().statusData.value = HttpStatus.Success(HttpReqType.GET_POINTCARD_SURPLUS, NormalRsp("1000", "success", "12.5"))
        assertEquals("剩余点数: 12.5", frag.text(R.id.tv_point))
        assertTrue(points.isEnabled)
        frag.viewModel().statusData.value = HttpStatus.Success(HttpReqType.GET_POINTCARD_SURPLUS, NormalRsp("1000", "success", null))
        assertEquals("剩余点数: 0.00", frag.text(R.id.tv_point))
        assertFalse(points.isEnabled)

        // A loading dialog closed as failed shows its error.
        RxDialogShapeLoading(frag.requireActivity()).apply { show() }.cancel(RxDialogShapeLoading.RxCancelType.error, "支付失败")
        assertEquals("支付失败", toast())
    }

    @Test
    fun aPlanIsOrderedWhenTheBalanceDidNotLoad() {
        // The activity is created while the host works, and the host breaks before start.
        val screen = Robolectric.buildActivity(NewMainActivity::class.java, firstLaunch()).create()
        kv.encode("current_host", closedUrl()) // the tabs' own requests fail
        val main = screen.start().postCreate(null).resume().visible().get()
        main.findViewById<View>(R.id.tv_tab_recharge).performClick()
        val frag = main.fragments[1] as RechargeFragment
        assertTrue(waitUntil { frag.isResumed && frag.text(R.id.tv_point) == "重试" })
        kv.encode("current_host", server.url)
        // With the host restored, plans are loaded by hand through the view model while the
        // balance still shows 重试. Ordering must still reach the channel dialog.
        frag.viewModel().getPhRechargeInfo(account().getValue("phoneNumber"), account().getValue("phToken"), kv.decodeString("user_id")!!)
        frag.choose(0)
        frag.requireView().findViewById<TextView>(R.id.tv_pay).performClick()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && texts(it.window!!.decorView).contains("聚合支付") } == true })
    }

    @Test
    fun answersOfRequestsStartedWhileAnAnswerIsHandledAreNotLost() {
        // As the recharge tab does after a point-card payment: balance and login check from its answer.
        repeat(50) {
            // Repeated 50 times because a lost answer depends on timing. Each run gets a fresh
            // BaseViewMode and observer.
            val vm = BaseViewMode()
            val answered = HashSet<HttpReqType>()
            vm.statusData.observeForever {
                if (it !is HttpStatus.Success) return@observeForever
                answered += it.reqType
                // From inside the observer handling the payment answer, two more requests start,
                // one delayed 5 ms. answered counts distinct types, so it reaches 3 only when both
                // follow-up answers arrive.
                if (it.reqType == HttpReqType.PURE_POINT_CARD_PAYMENT) {
                    vm.doAsync(HttpReqType.GET_POINTCARD_SURPLUS) { "5" }
                    vm.doAsync(HttpReqType.CHECK_LOGIN) { delay(5); null }
                }
            }
            vm.doAsync(HttpReqType.PURE_POINT_CARD_PAYMENT) { null }
            assertTrue(waitUntil(3_000) { answered.size == 3 })
        }
    }

    // ---- job 2: the web pay screens ----

    @Test
    fun rechargePageLoadsItsUrlAndSwitchesHostOnErrorBackupAndCheckoutOpen() {
        val main = open(firstLaunch()!!) as NewMainActivity
        val other = closedUrl()
        // router_host holds the server and a closed port, so a main-frame load error can move the
        // page to the other host.
        kv.encode("router_host", setOf(server.url, other))
        // fragments[0] is the 加速 tab, which has the recharge and backup buttons.
        val acc = main.fragments[0].requireView()
        acc.findViewById<View>(R.id.recharge_but).performClick()
        val page = open(nextStarted()!!) as BZYWebViewNormal
        // The page URL carries the username, user_id and ph_token as query values a, b and c.
        val path = "/78zccgy0nsgknh9n4/recharge?a=${kv.decodeString("remember_username")}&b=${kv.decodeString("user_id")}" +
            "&c=${kv.decodeString("ph_token")}&d=2"
        val wv = shadowOf(page.findViewById<WebView>(R.id.webView))
        assertEquals(server.url + path, wv.lastLoadedUrl)
        // The WebViewClient callbacks are called directly: the progress bar shows on start and
        // hides on finish.
        wv.webViewClient.onPageStarted(page.findViewById(R.id.webView), wv.lastLoadedUrl, null)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.wv_pb).visibility)
        wv.webViewClient.onPageFinished(page.findViewById(R.id.webView), wv.lastLoadedUrl)
        assertEquals(View.GONE, page.findViewById<View>(R.id.wv_pb).visibility)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.findViewById<WebView>(R.id.webView).settings.mixedContentMode)
        // isForMainFrame decides the outcome: a sub-resource error is ignored, and a main-frame
        // error reloads the same path on the other host.
        wv.webViewClient.onReceivedError(page.findViewById(R.id.webView), request(server.url + "/logo.png", mainFrame = false), error())
        assertEquals(server.url + path, wv.lastLoadedUrl) // a failed image keeps the page
        wv.webViewClient.onReceivedError(page.findViewById(R.id.webView), request(server.url + path), error())
        assertEquals(other + path, wv.lastLoadedUrl)
        // weixin: URLs are overridden and handed to an activity through the started intent's data.
        assertTrue(wv.webViewClient.shouldOverrideUrlLoading(page.findViewById(R.id.webView), "weixin://wap/pay?prepay=1"))
        assertEquals("weixin://wap/pay?prepay=1", shadowOf(page).nextStartedActivity.dataString)

        acc.findViewById<View>(R.id.backupRecharge).performClick()
        val backup = open(nextStarted()!!)
        assertTrue(backup is BackupRechargeActivity)
        assertTrue(texts(backup.window.decorView).contains("备用充值"))
        // CheckoutActivity only has to start without finishing at once.
        assertFalse(launch(CheckoutActivity::class.java).isFinishing)
    }

    @Test
    fun payScreensLoadThePayUrlCopyTheAccountAndWeChatPollsUntilPaid() {
        firstLaunch()
        val name = kv.decodeString("remember_username")!!
        // newOrder() creates a real order, so the pay URL names an order the server knows.
        val payUrl = server.url + "/pay/" + newOrder()
        for (cls in listOf(BZYWebViewOther::class.java, BZYWebViewOtherBiLai::class.java)) {
            val screen = launch(cls, Intent().putExtra("payUrl", payUrl))
            val wv = screen.findViewById<WebView>(R.id.webView)
            assertEquals(payUrl, shadowOf(wv).lastLoadedUrl)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.settings.mixedContentMode)
            val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
            // A phone-style name is copied with @mail.example appended. An e-mail name is copied
            // unchanged, as checked below.
            assertEquals("$name@mail.example", clip)
            assertTrue(screen.findViewById<TextView>(R.id.tv_username_tip).text.contains(clip))
            // Alipay does not intercept the backend's own page: it loads in the view.
            assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, "$payUrl?step=2"))
            assertEquals("$payUrl?step=2", shadowOf(wv).lastLoadedUrl)
            // needShowTip false hides the tip card.
            val noTip = launch(cls, Intent().putExtra("payUrl", payUrl).putExtra("needShowTip", false))
            assertEquals(View.GONE, noTip.findViewById<View>(R.id.card_tip).visibility)
        }
        kv.encode("remember_username", "user@example.com") // an e-mail account is copied as it is
        launch(BZYWebViewOther::class.java, Intent().putExtra("payUrl", payUrl))
        assertEquals("user@example.com", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        kv.encode("remember_username", name)

        // pay_type 2 loads wx_pay_url with a fixed Referer header. A weixin: link then starts an
        // activity and opens the status dialog.
        val no = newOrder()
        val wx = launch(BZYWebViewActivity::class.java, Intent().putExtra("pay_type", "2")
            .putExtra("wx_pay_outTradeNo", no).putExtra("wx_pay_url", "$payUrl?wx=1"))
        val wv = wx.findViewById<WebView>(R.id.webView)
        assertEquals("$payUrl?wx=1", shadowOf(wv).lastLoadedUrl)
        assertEquals("https://referer.example/", shadowOf(wv).lastAdditionalHttpHeaders["Referer"])
        shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, "weixin://wap/pay?prepay=2")
        assertEquals("weixin://wap/pay?prepay=2", shadowOf(wx).nextStartedActivity.dataString)
        assertTrue(waitUntil { texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("正在查询订单状态，请稍后") })
        // Each Loading state on statusData counts as one poll request.
        var asks = 0
        wx.viewModel.statusData.observeForever { if (it is HttpStatus.Loading) asks++ }
        fun answer() { // each poll waits 2 s; an unpaid answer makes it ask again
            // answer() advances 2 s of main-looper time, then waits for a new request or for the
            // screen to finish.
            val before = asks
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(waitUntil { asks > before || wx.isFinishing })
        }
        repeat(2) { answer() } // unpaid: it asks again
        assertFalse(wx.isFinishing)
        // Once the order is paid, the next poll finishes the screen with ALI_PAY_SUCCESS.
        server.payOrder(no)
        answer()
        assertTrue(wx.isFinishing)
        assertEquals(BZYWebViewActivity.ALI_PAY_SUCCESS, shadowOf(wx).resultCode)
    }

    @Test
    @Config(shadows = [AlipayResults::class])
    fun alipayResultsMapToEachScreensResultCode() {
        // The name is set directly because this test opens pay screens without firstLaunch().
        kv.encode("remember_username", "device01")
        // The real PayTask intercepts this URL, so the override takes it and the page's loaded URL
        // stays the same.
        val alipay = "https://mclient.alipay.com/cashier/mobilepay.htm?alipay_exterface_invoke_assign_target=invoke_1" +
            "&alipay_exterface_invoke_assign_sign=_1"
        // pay() intercepts once, waits for the queued callback and answers it with the given code.
        // Callbacks are taken from the front, so each screen answers its own.
        fun pay(screen: Activity, code: String) {
            val wv = screen.findViewById<WebView>(R.id.webView)
            val before = shadowOf(wv).lastLoadedUrl
            assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, alipay))
            assertEquals(before, shadowOf(wv).lastLoadedUrl) // taken by the Alipay client
            assertTrue(waitUntil { AlipayResults.callbacks.isNotEmpty() })
            AlipayResults.callbacks.removeAt(0).onPayResult(H5PayResultModel().apply { resultCode = code })
        }
        val intent = Intent().putExtra("payUrl", server.url + "/pay/1")
        // The two screens report success with different result codes, 1001 and 996.
        val success = mapOf(BZYWebViewOther::class.java to 1001, BZYWebViewOtherBiLai::class.java to 996)
        for ((cls, result) in success) {
            val screen = launch(cls, intent)
            // 5000 shows a repeated-request toast and keeps the screen open. 9000 finishes with
            // the screen's success code, and 6001 cancels with RESULT_CANCELED.
            pay(screen, "5000")
            assertEquals("重复的请求", toast())
            assertFalse(screen.isFinishing)
            pay(screen, "9000")
            assertTrue(screen.isFinishing)
            assertEquals(result, shadowOf(screen).resultCode)
            val failed = launch(cls, intent)
            pay(failed, "6001")
            assertEquals("已取消支付", toast())
            assertTrue(failed.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).resultCode)
        }
        // pay_type 1 loads the bundled alipay.html. 4000 reports a failure, and a fresh screen
        // paid with 9000 finishes with ALI_PAY_SUCCESS.
        val ali = launch(BZYWebViewActivity::class.java, Intent().putExtra("pay_type", "1"))
        assertTrue(shadowOf(ali.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("/html/alipay.html"))
        pay(ali, "4000")
        assertEquals("订单支付失败", toast())
        val ali2 = launch(BZYWebViewActivity::class.java, Intent().putExtra("pay_type", "1"))
        pay(ali2, "9000")
        assertEquals(BZYWebViewActivity.ALI_PAY_SUCCESS, shadowOf(ali2).resultCode)
        assertTrue(ali2.isFinishing)
    }

    // ---- job 3: expense records ----

    @Test
    fun expenseRecordsLoadInPagesOfFiveRefreshRestartsAndErrorsShowTheServersMessage() {
        firstLaunch()
        // Nine paid orders and one point payment make 10 records. The point payment is newest, so
        // row 0 shows -25 points and 0.00 paid.
        repeat(9) { server.payOrder(newOrder()) }
        server.givePoints(kv.decodeString("remember_username")!!, 25)
        val paid = runBlocking { api().purePointCardPayment(account() + ("gradeId" to "1")) }
        assertEquals("1000", paid.code)
        val screen = launch(ExpensesRecordActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.rv_expenses_record)
        val records = rv.adapter as ExpensesRecordAdapter
        assertTrue(waitUntil { records.data.size == 5 })
        val newest = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("支付方式：点卡(-25)", newest.findViewById<TextView>(R.id.tv_pay_type).text.toString())
        assertEquals("¥ 0.00", newest.findViewById<TextView>(R.id.tv_actually_paid).text.toString())
        // 10 records: the third page comes back empty and ends loading.
        assertTrue(loadMore(rv) { records.loadMoreModule.loadMoreStatus == LoadMoreStatus.End })
        assertEquals(10, records.data.size)

        repeat(2) { server.payOrder(newOrder()) }
        // A pull starts again from the first page: five items and a Complete status.
        pull(screen.findViewById(R.id.swipeLayout))
        assertTrue(waitUntil { records.data.size == 5 && records.loadMoreModule.loadMoreStatus == LoadMoreStatus.Complete })
        // 12 records: the third page has two, fewer than five, and ends loading.
        assertTrue(loadMore(rv) { records.loadMoreModule.loadMoreStatus == LoadMoreStatus.End })
        assertEquals(12, records.data.size)

        // With a stale token the refresh fails. The toast shows the server's message after code
        // 1004, and load-more is marked Fail.
        kv.encode("ph_token", "stale")
        pull(screen.findViewById(R.id.swipeLayout))
        assertTrue(waitUntil { toast() == "1004登录已失效，请重新登录" })
        assertEquals(LoadMoreStatus.Fail, records.loadMoreModule.loadMoreStatus)
    }

    // ---- helpers ----

    /**
     * The Alipay client's pay run, which would call Alipay's servers: it only hands the screen's
     * callback to the test. What is intercepted is still decided by the real PayTask.
     */
    @Implements(className = "com.alipay.sdk.app.PayTask\$b")
    class AlipayResults {
        @RealObject
        private lateinit var run: Any

        /**
         * Replaces the pay run so that nothing is sent. The real object's field c is cast to
         * H5PayCallback and queued for the test to answer.
         */
        @Implementation
        fun run() {
            callbacks += run.javaClass.getField("c").get(run) as H5PayCallback
        }

        companion object {
            /**
             * Shared by every test in the class. It is synchronized because it is filled from the
             * shadowed run and drained by pay() while waitUntil polls it.
             */
            val callbacks: MutableList<H5PayCallback> = java.util.Collections.synchronizedList(ArrayList())
        }
    }

    /**
     * Points are given after login but before the screen opens, so the first balance load sees
     * them. The wait ends when the tab is resumed, shows a balance with its loading bar gone, has
     * four plans and has bound row 1 for choose().
     */
    private fun rechargeTab(points: Int = 0, recreated: Boolean = false): Pair<NewMainActivity, RechargeFragment> {
        val start = firstLaunch()!!
        if (points > 0) server.givePoints(kv.decodeString("remember_username")!!, points)
        val main = if (recreated) Robolectric.buildActivity(NewMainActivity::class.java, start).setup().recreate().get()
            else open(start) as NewMainActivity
        main.findViewById<View>(R.id.tv_tab_recharge).performClick()
        val frag = main.fragments[1] as RechargeFragment
        assertTrue(waitUntil {
            frag.isResumed && frag.text(R.id.tv_point).startsWith("剩余点数") &&
                frag.requireView().findViewById<View>(R.id.pb_point_loading).visibility == View.GONE && frag.plans().adapter?.itemCount == 4 &&
                frag.plans().findViewHolderForAdapterPosition(1) != null
        })
        return main to frag
    }

    /**
     * ViewModelProvider(this) returns the fragment's own instance, so values posted to its
     * statusData reach the fragment's observers.
     */
    private fun RechargeFragment.viewModel() = ViewModelProvider(this)[RechargeViewModel::class.java]
    private fun RechargeFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun RechargeFragment.plans() = requireView().findViewById<RecyclerView>(R.id.rv_recharge_list)
    /**
     * choose() clicks only when row i is bound, and the !! fails if it never appears.
     */
    private fun RechargeFragment.choose(i: Int) {
        waitUntil { plans().findViewHolderForAdapterPosition(i) != null } // rebound after the last choice
        plans().findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    /**
     * Checks every place a payment shows: expired cleared, vpn_valid_period at least days-1 days
     * ahead (30 gives 29 * 86,400,000 = 2,505,600,000 ms), the 加速 tab no longer showing 账号已到期, and
     * the mine tab supporting acceleration.
     */
    private fun assertExpiryRefreshed(main: NewMainActivity, days: Int) {
        // The default of true makes a missing key count as still expired.
        assertTrue(waitUntil { !kv.decodeBool("expired", true) })
        assertTrue(kv.decodeLong("vpn_valid_period") > System.currentTimeMillis() + (days - 1) * 86_400_000L)
        assertNotEquals("账号已到期", main.fragments[0].requireView().findViewById<TextView>(R.id.tv_end_time).text.toString())
        assertEquals("支持加速", main.fragments[2].requireView().findViewById<TextView>(R.id.tv_support_acceleration_status).text.toString())
    }

    /**
     * Scrolls to the last item on every poll, so each newly bound last row can trigger the next
     * page until done() holds.
     */
    private fun loadMore(rv: RecyclerView, done: () -> Boolean) =
        waitUntil { rv.scrollToPosition(rv.adapter!!.itemCount - 1); done() }

    /**
     * Port 0 picks a free port, which is closed before use, so the URL points at nothing
     * listening.
     */
    private fun closedUrl() = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }

    private fun api() = NetService.getInstances().createHttps(HttpApi::class.java)
    private fun account() = mapOf("phoneNumber" to kv.decodeString("remember_username")!!, "phToken" to kv.decodeString("ph_token")!!)
    /**
     * Orders gradeId 1 through the API and returns its outTradeNo. The !! fails if data or
     * outTradeNo is missing.
     */
    private fun newOrder(): String = runBlocking { api().pay(account() + ("gradeId" to "1")) }.data!!.outTradeNo!!

    /**
     * A minimal WebResourceRequest that lets onReceivedError be given either a main-frame or a
     * sub-resource request.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * Fixed error details, passed along with each request built above.
     */
    private fun error() = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription(): CharSequence = "net::ERR_CONNECTION_REFUSED"
    }
}
