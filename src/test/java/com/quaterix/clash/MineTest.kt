/*
 * Drives the account tab and the screens it links to under Robolectric, against the test server,
 * checking what each screen shows and which activity or intent it starts. Most tests call
 * firstLaunch() first so the account exists, then change server state (VIP days, points, rewards,
 * activities) before opening a screen, so that screen's first load sees it. mine() opens the main
 * screen on its third tab. started() takes the next started intent and drops any queued after it.
 * bindPhone() binds a phone with an SMS code as the app does and then makes that phone the
 * username, which later steps rely on.
 */
package com.quaterix.clash

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.MediaStore
import android.text.Spanned
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.quaterix.clash.act.ActivityActivity
import com.quaterix.clash.act.AgreementAndPrivacyActivity
import com.quaterix.clash.act.BandPhoneActivity
import com.quaterix.clash.act.ChangePwdActivity
import com.quaterix.clash.act.ExpensesRecordActivity
import com.quaterix.clash.act.LoginActivity
import com.quaterix.clash.act.LossPreventionActivity
import com.quaterix.clash.act.MyClickableSpan
import com.quaterix.clash.act.MyPointCardActivity
import com.quaterix.clash.act.NewMainActivity
import com.quaterix.clash.act.ShareActivity
import com.quaterix.clash.act.ZFBTXActivity
import com.quaterix.clash.fragment.mine.MineFragment
import com.quaterix.clash.net.http.HttpApi
import com.quaterix.clash.net.http.NetService
import com.quaterix.clash.view.adapter.GetActivityAdapter
import com.quaterix.clash.webview.BZYWebViewKeFu
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

class MineTest : AppTest() {

    /**
     * Read again on every access because bindPhone() rewrites remember_username, and later steps
     * must see the phone number. The !! fails the test at once if no name was stored.
     */
    private val name get() = kv.decodeString("remember_username")!!

    /**
     * The activity from firstLaunch() is opened and the mine tab clicked. The fragment sits at
     * index 2 of main.fragments, and its view exists only some time after the click, hence the
     * wait before requireView().
     */
    private fun mine(): Pair<NewMainActivity, View> {
        val main = open(firstLaunch()!!) as NewMainActivity
        main.findViewById<View>(R.id.tv_tab_mine).performClick()
        val fragment = main.fragments[2] as MineFragment
        assertTrue(waitUntil { fragment.view != null })
        return main to fragment.requireView()
    }

    /** Binds the device account to [phone] through the app's HttpApi, as BandPhoneActivity does. */
    private fun bindPhone(phone: String) = runBlocking {
        // runBlocking makes both suspend calls finish before the caller goes on, so a screen
        // opened next already sees the account bound.
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        // 1000 is the success code. The SMS code must be requested first, because the bind map
        // below reads it back with server.lastCode(phone), and its !! fails if there is none.
        assertEquals(1000, api.appDataSMSCode(mapOf("phoneNumber" to phone)).code)
        val bind = mapOf("phoneNumber" to phone, "vpnAccount" to name, "SMSCode" to server.lastCode(phone)!!,
            "phToken" to kv.decodeString("ph_token")!!)
        assertEquals(1000, api.appDataAlter(bind).code)
        // After binding, the phone is the login name, so name and later request maps use it.
        kv.encode("remember_username", phone)
    }

    /**
     * Returns the first queued started intent and drains the rest, so the next call sees only
     * intents started after this one.
     */
    private fun started(): Intent = nextStarted()!!.also { while (shadowOf(app).nextStartedActivity != null) Unit }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    @Test
    fun mineShowsStoredAccountAndItsLinks() {
        val (main, v) = mine()
        assertEquals(name, text(v, R.id.tv_username))
        // A fresh account with no VIP days reports no acceleration and hides the bind row.
        // perfectedPaidAccountShowsBindEntryAndSupport checks the opposite.
        assertEquals("2.0.0.2.release", text(v, R.id.tv_version_name))
        val until = kv.decodeLong("vpn_valid_period")
        assertEquals(SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(Date(until)), text(v, R.id.tv_expire_date))
        assertEquals("不支持加速", text(v, R.id.tv_support_acceleration_status))
        assertEquals(View.GONE, v.findViewById<View>(R.id.rl_band_phone).visibility)

        // The switch stores global_model and relabels the mode. The toast notes that it takes
        // effect only after reconnecting.
        v.findViewById<SwitchCompat>(R.id.sc_proxy_model).performClick()
        assertTrue(kv.decodeBool("global_model"))
        assertEquals("全局模式", text(v, R.id.tv_proxy_model))
        assertEquals("已切换，重连接生效", toast())
        v.findViewById<View>(R.id.rl_current_version).performClick()
        assertEquals("已经是最新版本", toast())

        // Drains intents started while the main screen came up, so each click below is matched
        // with its own launch.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // Each id is clicked in turn and must start exactly the mapped activity, compared by class
        // name.
        mapOf(R.id.tv_expenses_record to ExpensesRecordActivity::class, R.id.tv_point_card to MyPointCardActivity::class,
            R.id.tv_change_password to ChangePwdActivity::class, R.id.rl_add_freiend to ShareActivity::class,
            R.id.rl_tixian to ZFBTXActivity::class).forEach { (id, cls) ->
            v.findViewById<View>(id).performClick()
            assertEquals(cls.java.name, started().component!!.className)
        }
        // Support opens an ACTION_VIEW intent, not an in-app screen.
        v.findViewById<View>(R.id.rl_kefu).performClick()
        assertEquals(Intent.ACTION_VIEW, started().action)

        // Logging out clears token, starts the login screen and finishes the main screen.
        v.findViewById<View>(R.id.tv_exit).performClick()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertNull(kv.decodeString("token"))
        assertTrue(main.isFinishing)
        // Launched again, the app is still logged out.
        assertEquals(LoginActivity::class.java.name, firstLaunch()?.component?.className)
    }

    @Test
    fun perfectedPaidAccountShowsBindEntryAndSupport() {
        firstLaunch()
        // Thirty VIP days on the server make the next start report support and put
        // vpn_valid_period about 30 days ahead.
        server.giveVipDays(name, 30)
        bindPhone("13800138000")
        val (_, v) = mine() // the check-login answer of the next start
        assertEquals("支持加速", text(v, R.id.tv_support_acceleration_status))
        val until = kv.decodeLong("vpn_valid_period")
        // 30 * 86,400,000 ms = 2,592,000,000 ms. The expiry must fall within 600,000 ms (10
        // minutes) of now plus that span, which leaves room for the time between the grant and
        // this check.
        assertTrue(Math.abs(until - System.currentTimeMillis() - 30 * 86_400_000L) < 600_000)
        assertEquals(SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(Date(until)), text(v, R.id.tv_expire_date))
        val bind = v.findViewById<View>(R.id.rl_band_phone)
        assertEquals(View.VISIBLE, bind.visibility)
        // The gift text comes from a later request, so it is polled rather than read once.
        assertTrue(waitUntil { text(v, R.id.tv_band_gift) == "完善成功，赠送 0 天" })

        // The bind row opens a choice dialog, and picking e-mail starts BandPhoneActivity. The
        // default of true for isPhone means a missing extra fails the check.
        bind.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_band_email).performClick()
        val intent = started()
        assertEquals(BandPhoneActivity::class.java.name, intent.component!!.className)
        assertFalse(intent.getBooleanExtra("isPhone", true))
    }

    @Test
    fun pointCardShowsBalance() {
        firstLaunch()
        server.givePoints(name, 30)
        val screen = launch(MyPointCardActivity::class.java)
        // The balance loads after the screen starts, so the label is polled until it shows the 30
        // points given.
        assertTrue(waitUntil { text(screen.window.decorView, R.id.tv_point_card_balance) == "30" })
    }

    @Test
    fun shareShowsServerInfoAndOffersChooser() {
        firstLaunch()
        val screen = launch(ShareActivity::class.java)
        // The expected share URL is built the same way: the server address plus the stored
        // user_id.
        val url = "${server.url}/share/${kv.decodeString("user_id")}"
        assertTrue(waitUntil { screen.findViewById<TextView>(R.id.tv_share_url).text.toString() == url })
        assertTrue(text(screen.window.decorView, R.id.tv_share_conetent).contains(kv.decodeString("user_id")!!))
        val button = screen.findViewById<View>(R.id.tv_share_btn)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // The button wraps an ACTION_SEND text in a chooser, and that text must end with the same
        // share URL.
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))

        kv.encode("ph_token", "stale") // a refused answer shows the server's message, no share button
        val refused = launch(ShareActivity::class.java)
        assertTrue(waitUntil { toast() == "获取分享信息失：登录已失效，请重新登录" })
        assertEquals(View.GONE, refused.findViewById<View>(R.id.tv_share_btn).visibility)
    }

    @Test
    fun withdrawalChecksInputAndIsSentAfterBalanceReloads() {
        firstLaunch()
        server.giveReward(name, "12.50")
        val screen = launch(ZFBTXActivity::class.java)
        val balance = screen.findViewById<TextView>(R.id.tv_can_reward_amount)
        assertTrue(waitUntil { balance.text.toString() == "12.50 元" })
        val button = screen.findViewById<View>(R.id.btn_tixian)
        // Each triple is an account, an amount and the expected warning: a too-short account, 0.5,
        // a letter O typed in place of zero, and one cent over the 12.50 balance. Each is refused
        // without leaving the screen.
        listOf(
            Triple("ab", "10", "请输入有效的支付宝账号"),
            Triple("pay@example.com", "0.5", "请输入有效的金额"),
            Triple("pay@example.com", "1O", "请输入有效的金额"),
            Triple("pay@example.com", "12.51", "已超过可提现金额"),
        ).forEach { (account, amount, warning) ->
            type(screen, R.id.et_zfb_account, account)
            type(screen, R.id.et_tixian_amount, amount)
            button.performClick()
            assertEquals(warning, toast())
        }
        assertFalse(screen.isFinishing)
        // 10.5 of 12.50 is accepted: the screen finishes with result code 101, and a relaunch
        // loads 12.50 - 10.50 = 2.00.
        type(screen, R.id.et_tixian_amount, "10.5")
        button.performClick()
        assertTrue(waitUntil { screen.isFinishing })
        assertEquals("提现发起成功，请等待到账", toast())
        assertEquals(101, shadowOf(screen).resultCode)

        val again = launch(ZFBTXActivity::class.java)
        assertTrue(waitUntil { again.findViewById<TextView>(R.id.tv_can_reward_amount).text.toString() == "2.00 元" })
    }

    @Test
    fun failedBalanceLoadOffersRetry() {
        firstLaunch()
        server.giveReward(name, "3")
        // The real token is kept so it can be restored. A stale one makes the server refuse the
        // balance request, which turns the label into a tappable retry.
        val token = kv.decodeString("ph_token")
        kv.encode("ph_token", "stale")
        val screen = launch(ZFBTXActivity::class.java)
        val balance = screen.findViewById<TextView>(R.id.tv_can_reward_amount)
        assertTrue(waitUntil { balance.text.toString() == "重试" })
        assertEquals("获取可提现金额失败，请重试", toast())
        kv.encode("ph_token", token)
        // Tapping the retry label asks again with the restored token.
        balance.performClick()
        assertTrue(waitUntil { balance.text.toString() == "3.00 元" })

        // Binding port 0 picks a free loopback port, and closing the socket at once leaves a port
        // that nothing listens on. Requests therefore fail at connection instead of getting a
        // server answer.
        val closed = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        kv.encode("current_host", "http://127.0.0.1:$closed") // nothing listens: the network failure path
        val offline = launch(ZFBTXActivity::class.java)
        assertTrue(waitUntil { toast() == "获取可提现金额失败，请检查网络" })
        kv.encode("current_host", server.url)
        // The same retry label recovers from the network failure once current_host points at the
        // server again.
        offline.findViewById<View>(R.id.tv_can_reward_amount).performClick()
        assertTrue(waitUntil { text(offline.window.decorView, R.id.tv_can_reward_amount) == "3.00 元" })
    }

    /**
     * A RecyclerView binds no rows until it is measured and laid out. An exact 1080 by 20,000 size
     * lets these short lists bind row i, so findViewHolderForAdapterPosition(i) finds it.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20_000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun activitiesPageByFiveAndOpenTheirDialogs() {
        firstLaunch()
        val screen = launch(ActivityActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.rv_expenses_record)
        val adapter = rv.adapter as GetActivityAdapter
        // The first page holds five items. If the adapter already reports Complete, the next page
        // is triggered by hand instead of by scrolling, and seven activities in all end the list.
        assertTrue(waitUntil { adapter.data.size >= 5 })
        if (adapter.loadMoreModule.loadMoreStatus == LoadMoreStatus.Complete) adapter.loadMoreModule.loadMoreToLoading()
        assertTrue(waitUntil { adapter.loadMoreModule.loadMoreStatus == LoadMoreStatus.End })
        assertEquals((1..7).toList(), adapter.data.map { it.id })

        // Row 1 copies 领会员 plus userCommand to the clipboard and shows the same command in a
        // dialog. Both are compared with that one string.
        row(rv, 1).performClick()
        val command = "领会员" + kv.decodeString("userCommand")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(command, clip)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("口令: $command (已复制,加群后发送)", text(dialog.getCustomView(), R.id.tv_act_com))
        dialog.getCustomView().findViewById<View>(R.id.tv_pay_cancle).performClick()

        row(rv, 0).performClick() // BindAccount: the bind choice
        val bindDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("绑定", text(bindDialog.getCustomView(), R.id.tv_pay_finish))
        bindDialog.getCustomView().findViewById<View>(R.id.tv_pay_finish).performClick()
        // The bind button opens a second dialog for phone or e-mail. Picking phone must pass
        // isPhone true, and the default of false means a missing extra fails.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_band_phone).performClick()
        val intent = started()
        assertEquals(BandPhoneActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("isPhone", false))

        // Once the account is bound on the server, row 0 is refused with a toast. No new dialog
        // opens, which is checked by identity against the last dialog shown.
        bindPhone("13800138001")
        val shown = ShadowDialog.getLatestDialog()
        row(rv, 0).performClick()
        assertEquals("您的账号已绑定,无需再次绑定", toast())
        assertTrue(ShadowDialog.getLatestDialog() === shown)

        // Every activity ended: a pull empties the list.
        server.endActivities()
        pull(screen.findViewById(R.id.swipeLayout))
        assertTrue(waitUntil { adapter.data.isEmpty() })
    }

    @Test
    fun loginAgreementSpansOpenPrivacyAndUserAgreement() {
        val login = launch(LoginActivity::class.java)
        val tv = login.findViewById<TextView>(R.id.tv_user_agreement)
        val spanned = tv.text as Spanned
        listOf(
            Triple("《隐私协议》", "隐私政策", R.string.privacy_agreement),
            Triple("《用户协议》", "用户协议", R.string.user_agreement),
        ).forEach { (label, title, content) ->
            val start = spanned.indexOf(label)
            spanned.getSpans(start, start + label.length, MyClickableSpan::class.java).single().onClick(tv)
            // The started intent is opened to check that the agreement screen shows the matching
            // title and the text of the string resource.
            val screen = open(started())
            assertTrue(screen is AgreementAndPrivacyActivity)
            val root = screen.window.decorView
            assertEquals(title, text(root, R.id.tv_title))
            assertEquals(app.getString(content), text(root, R.id.tv_agreement_content))
        }
    }

    @Test
    fun lossPreventionSavesOnlyALoadedPicture() {
        val screen = launch(LossPreventionActivity::class.java)
        val image = screen.findViewById<ImageView>(R.id.iv_gif)
        // Saves go through the content resolver. The output stream must be registered for the next
        // insert's gallery id before the click, or the written bytes are not captured.
        val resolver = shadowOf(screen.contentResolver)
        val gallery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        var inserts = 0 // the stand-in resolver numbers its inserts from 1
        // save() registers a fresh stream for the coming insert, clicks save and returns the
        // stream, so the bytes written can be counted.
        fun save(): ByteArrayOutputStream = ByteArrayOutputStream().also {
            resolver.registerOutputStream(ContentUris.withAppendedId(gallery, (++inserts).toLong()), it)
            screen.findViewById<View>(R.id.tv_save).performClick()
        }
        // A condition that is always false makes waitUntil simply wait the full 3 s.
        waitUntil(3_000) { false } // the picture's load fails offline
        assertNull(image.drawable)
        // With no drawable nothing is written, and a hint to take a screenshot is shown.
        assertEquals(0, save().size())
        assertTrue(waitUntil { toast() == "存储失败,请使用屏幕截屏功能保存" })

        // Any bitmap drawable in the ImageView is enough for a save to write bytes and insert into
        // the gallery.
        image.setImageDrawable(BitmapDrawable(screen.resources, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        val png = save()
        assertTrue(waitUntil { toast() == "存储成功" })
        assertEquals(gallery, resolver.insertStatements.last().uri)
        assertTrue(png.size() > 0)
    }

    @Test
    fun supportPageLoadsKefuAndUpdatesItsStatus() {
        val screen = launch(BZYWebViewKeFu::class.java)
        val web = shadowOf(screen.findViewById<WebView>(R.id.webView))
        // The page is a bundled asset, and that asset must define updateStatus(), the function the
        // screen calls.
        assertEquals("file:///android_asset/kefu.html", web.lastLoadedUrl)
        assertTrue(app.assets.open("kefu.html").reader().readText().contains("function updateStatus()"))
        // Nothing is evaluated at first. After 6 s of main-looper time updateStatus() has run, so
        // the screen calls it on a delay of 6 s or less.
        assertNull(web.lastEvaluatedJavascript)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("updateStatus()", web.lastEvaluatedJavascript)
    }
}
