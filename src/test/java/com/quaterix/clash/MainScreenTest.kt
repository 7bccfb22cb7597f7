/*
 * Drives the main screen end to end against the local backend: login through the splash,
 * subscription, the update dialog and recharge pages, VIP expiry, VPN consent and the service
 * lifecycle, proxy mode, the node picker and turning a subscription into nodes. mainScreen clears
 * the app's static flags, logs in through firstLaunch and opens the intent the splash started,
 * waiting until the subscription is active; most tests start there. Robolectric only records
 * activities started for a result and services, so startedForResult and runService take those
 * intents, build the targets themselves, and results are handed back through the activity result
 * registry or receiveResult. Engine state is read through the static clash and profile binders
 * inside runBlocking.
 */
package com.quaterix.clash

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.BackendServer
import com.quaterix.clash.act.ChangeNodeActivity
import com.quaterix.clash.act.NewMainActivity
import com.quaterix.clash.act.ProxyModeActivity
import com.quaterix.clash.conf.Conf
import com.quaterix.clash.entity.ClashNodebBean
import com.quaterix.clash.fragment.AccelerateViewModel
import com.quaterix.clash.fragment.NewAccFragment
import com.quaterix.clash.fragment.mine.MineFragment
import com.quaterix.clash.fragment.recharge.BackupRechargeActivity
import com.quaterix.clash.fragment.recharge.RechargeFragment
import com.quaterix.clash.listener.AsyncCallBackListener
import com.quaterix.clash.util.AESUtil
import com.quaterix.clash.view.dialog.DialogAppVersion
import com.quaterix.clash.view.dialog.RxDialogSureCancel
import com.quaterix.clash.webview.BZYWebViewNormal
import com.yingmao.clash.common.constants.Intents
import com.yingmao.clash.core.Clash
import com.yingmao.clash.core.model.ProxySort
import com.yingmao.clash.core.model.TunnelState
import com.yingmao.clash.service.TunService
import com.yingmao.clash.service.model.Profile
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

class MainScreenTest : AppTest() {

    /**
     * The username the login stored; the !! fails the test when no login has written it.
     */
    private val account get() = kv.decodeString("remember_username")!!

    /** Logs in (after [vipDays] of VIP time, checked by the splash again) and opens the subscribed main screen. */
    private fun mainScreen(vipDays: Int = 0): NewMainActivity {
        // These static flags outlive an activity, so they are cleared first; a value left over
        // could otherwise pass the waits below before this login sets it.
        NewMainActivity.isSubed = false
        NewMainActivity.newUuid = null
        NewMainActivity.subUrl = null
        NewAccFragment.clashRunning = false
        NewAccFragment.isGlo = false
        var next = firstLaunch()!!
        // VIP days are granted after the first login created the account, and the splash must run
        // again to pick them up; the first started intent is dropped.
        if (vipDays > 0) {
            server.giveVipDays(account, vipDays)
            next = firstLaunch()!!
        }
        val main = open(next) as NewMainActivity
        // isSubed turns true once the subscription is applied; after the 15 s default the wait
        // returns false and the assertion fails.
        assertTrue(waitUntil { NewMainActivity.isSubed })
        return main
    }

    /**
     * Looks the id up inside the view of the activity's first fragment; requireView throws if that
     * fragment has no view yet.
     */
    private fun <T : View> NewMainActivity.acc(id: Int): T = fragments[0].requireView().findViewById(id)

    /** The next activity started for a result; plain starts (request code -1, e.g. the splash opening the main screen) are passed over. */
    private fun startedForResult(a: Activity): ShadowActivity.IntentForResult {
        var r: ShadowActivity.IntentForResult? = null
        // Polling consumes each record, so plain starts with request code -1 are discarded for
        // later callers; r keeps the first with a code of 0 or more.
        assertTrue(waitUntil { shadowOf(a).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.also { r = it } != null })
        return r!!
    }

    /** Runs the VPN service the app started, as the system would. */
    private fun runService(): ServiceController<TunService> {
        var started: Intent? = null
        assertTrue(waitUntil { shadowOf(app).nextStartedService?.also { started = it } != null })
        // Runs create and then onStartCommand with flags 0 and start id 1, doing what the system
        // would after the recorded start.
        return Robolectric.buildService(TunService::class.java, started).create().startCommand(0, 1)
    }

    private fun accelerate(main: NewMainActivity) {
        // A null prepare result means consent is already held, so the click starts the service
        // without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        main.acc<View>(R.id.iv_accelerate).performClick()
        runService()
        assertTrue(waitUntil { NewAccFragment.clashRunning })
    }

    /**
     * Blocks the test thread on the binder query; clashBinder must already be set or the !!
     * throws.
     */
    private fun group(name: String) = runBlocking { NewMainActivity.clashBinder!!.queryProxyGroup(name, ProxySort.Default) }

    /**
     * Only attached children, the rows currently laid out, are read; each maps its node name to
     * its delay TextView, so a repeated name keeps its last row.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }
        .associate { it.findViewById<TextView>(R.id.node_list_item_tv_node_name).text.toString() to it.findViewById<TextView>(R.id.tv_ping_time) }

    private fun names(node: ChangeNodeActivity) = node.nodeListAdapter.data.map { it.name }

    @Test
    fun mainScreenSubscribesChecksTheVersionAndOpensRecharge() {
        // Replaces the server with one reporting version 2003 and stores its new url, so the
        // version check finds an update to show.
        server.stop()
        server = BackendServer(AESUtil.getSingInfo(app, app.packageName, "SHA256")[0], latestVersion = 2003)
        server.start()
        kv.encode("current_host", server.url)
        val main = mainScreen()

        assertEquals(setOf(NewAccFragment::class, RechargeFragment::class, MineFragment::class),
            main.supportFragmentManager.fragments.map { it::class }.toSet())
        // The active profile must carry the conf name, the subscription url as source and the uuid
        // the activity kept.
        val active = runBlocking { NewMainActivity.profileBinder!!.queryActive() }!!
        assertEquals(Conf.getClashConfName(app), active.name)
        assertEquals(NewMainActivity.subUrl, active.source)
        assertEquals(active.uuid.toString(), NewMainActivity.newUuid)
        assertEquals(listOf("节点选择", "自动选择"), runBlocking { NewMainActivity.clashBinder!!.queryProxyGroupNames(false) })

        // The update dialog appears asynchronously after the version request, hence the wait
        // before reading its text.
        assertTrue(waitUntil { ShadowDialog.getLatestDialog() is DialogAppVersion })
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_notice_content).text.contains("2003"))

        main.acc<View>(R.id.recharge_but).performClick()
        val web = shadowOf(app).nextStartedActivity
        assertEquals(BZYWebViewNormal::class.java.name, web.component!!.className)
        // Fetches the recharge url directly to check that the page the server renders names the
        // logged-in account.
        val page = OkHttpClient().newCall(Request.Builder().url(web.getStringExtra("url")!!).build()).execute().use { it.body!!.string() }
        assertTrue(page, page.contains("账号：$account"))
        main.acc<View>(R.id.backupRecharge).performClick()
        assertEquals(BackupRechargeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun accelerationNeedsVipTimeAndTheVpnConsent() {
        // With no VIP days the end time reads as expired and the accelerate button only toasts.
        val expired = mainScreen()
        assertEquals("账号已到期", expired.acc<TextView>(R.id.tv_end_time).text.toString())
        expired.acc<View>(R.id.iv_accelerate).performClick()
        assertEquals("账号已过期", toast())
        expired.acc<View>(R.id.rl_check_node).performClick()
        // Pumps the looper for a second so any start the click could trigger would be recorded
        // before the null checks.
        waitUntil(1_000) { false }
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)

        server.giveVipDays(account, 30)
        val main = open(firstLaunch()!!) as NewMainActivity
        val until = kv.decodeLong("vpn_valid_period")
        // 29 days is 2,505,600,000 ms; the stored end must lie beyond now plus that, leaving a
        // day's margin for the granted 30.
        assertTrue(until > System.currentTimeMillis() + 29 * 86_400_000L)
        assertEquals(SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(until), main.acc<TextView>(R.id.tv_end_time).text.toString())

        // Consent refused: nothing starts; given: the service starts and its broadcast selects the button.
        val button = main.acc<ImageView>(R.id.iv_accelerate)
        button.performClick()
        // Answers the consent request as a refusal would; the registry routes RESULT_CANCELED to
        // whatever registered that request code.
        main.activityResultRegistry.dispatchResult(startedForResult(main).requestCode, Activity.RESULT_CANCELED, null)
        waitUntil(1_000) { false }
        assertNull(shadowOf(app).nextStartedService)
        button.performClick()
        val consent = startedForResult(main)
        // Set before the OK result so any prepare call made afterwards returns null, as it does
        // once consent is granted.
        ShadowVpnService.setPrepareResult(null)
        main.activityResultRegistry.dispatchResult(consent.requestCode, Activity.RESULT_OK, null)
        val service = runService()
        // Both the selection and the running flag are set asynchronously after the service starts,
        // and the success toast follows.
        assertTrue(waitUntil { button.isSelected && NewAccFragment.clashRunning })
        assertEquals("加速成功", toast())

        button.performClick()
        // Clicking the running button asks first; confirming makes the service stop itself.
        val dialog = ShadowDialog.getLatestDialog() as RxDialogSureCancel
        assertEquals("停止加速？", dialog.contentView.text.toString())
        dialog.sureView.performClick()
        assertTrue(waitUntil { shadowOf(service.get()).isStoppedBySelf })
        // destroy runs onDestroy as the system would after stopSelf; only then must the button and
        // the running flag clear.
        service.destroy()
        assertTrue(waitUntil { !button.isSelected && !NewAccFragment.clashRunning })
    }

    @Test
    fun proxyModeIsShownAppliedAndKept() {
        val main = mainScreen(vipDays = 30)
        main.acc<View>(R.id.ll_proxy_mode).performClick()
        // The mode screen is started for a result; launching it with the recorded intent lets its
        // finish and stored choice be checked.
        val request = startedForResult(main)
        assertEquals(ProxyModeActivity::class.java.name, request.intent.component!!.className)
        val mode = launch(ProxyModeActivity::class.java, request.intent)
        mode.findViewById<RadioButton>(R.id.rb_global).performClick()
        // One click on the global radio stores global_model and finishes the screen straight away.
        assertTrue(mode.isFinishing && kv.decodeBool("global_model"))
        assertTrue(waitUntil { NewAccFragment.isGlo })
        // The main screen gets RESULT_CANCELED with no data and must still switch its label to the
        // global text.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(waitUntil { main.acc<TextView>(R.id.tv_proxy_model).text.toString() == "全局模式" })

        // Started in global mode, the engine runs Global with a node picked in GLOBAL.
        accelerate(main)
        // After accelerating in global mode, the GLOBAL group's current node must become the first
        // subscription node; up to 20 s for the core to load.
        assertTrue(waitUntil(20_000) { group("GLOBAL").now == "香港 01" })
        assertEquals(TunnelState.Mode.Global,
            runBlocking { NewMainActivity.clashBinder!!.queryOverride(Clash.OverrideSlot.Session) }.mode)

        // A new start of the app restores the kept mode, shown and applied.
        NewAccFragment.isGlo = false
        // isGlo is cleared first, so true after this launch can only come from the kept setting.
        val again = launch(NewMainActivity::class.java)
        assertEquals("全局模式", again.acc<TextView>(R.id.tv_proxy_model).text.toString())
        assertTrue(NewAccFragment.isGlo)

        val mine = again.fragments[2].requireView()
        val switch = mine.findViewById<SwitchCompat>(R.id.sc_proxy_model)
        assertTrue(switch.isChecked) // shows the kept mode, so one toggle leaves it
        switch.performClick()
        // The default is true, so reading false proves false was stored, not that the key is
        // missing.
        assertFalse(kv.decodeBool("global_model", true))
        assertEquals("智能模式", mine.findViewById<TextView>(R.id.tv_proxy_model).text.toString())
        assertTrue(waitUntil { !NewAccFragment.isGlo }) // what the next connection applies
    }

    @Test
    fun smartModeWithoutAPickedNodeRunsTheRules() {
        val main = mainScreen(vipDays = 30)
        accelerate(main)
        // Switches to global and then smart while running; each pair ties a radio button to the
        // session override mode the core must report, smart mapping to Rule.
        for ((button, mode) in listOf(R.id.rb_global to TunnelState.Mode.Global, R.id.rb_smart to TunnelState.Mode.Rule)) {
            main.acc<View>(R.id.ll_proxy_mode).performClick()
            val request = startedForResult(main)
            launch(ProxyModeActivity::class.java, request.intent).findViewById<RadioButton>(button).performClick()
            assertTrue(waitUntil { NewAccFragment.isGlo == (mode == TunnelState.Mode.Global) })
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            assertTrue(waitUntil { runBlocking { NewMainActivity.clashBinder!!.queryOverride(Clash.OverrideSlot.Session) }.mode == mode })
        }
    }

    @Test
    fun nodePickerListsTestsAndReturnsTheNode() {
        val main = mainScreen(vipDays = 30)
        main.acc<View>(R.id.rl_check_node).performClick()
        val request = startedForResult(main)
        val node = launch(ChangeNodeActivity::class.java, request.intent)
        val rv = node.findViewById<RecyclerView>(R.id.rv_node_list)
        // Five rows: the url-test group followed by the subscription's four nodes.
        assertTrue(waitUntil { rows(rv).size == 5 })
        assertEquals(listOf("自动选择", "香港 01", "日本 01", "新加坡 01", "美国 01"), names(node))

        // Before acceleration the speed test only toasts.
        node.more_tv.performClick()
        assertEquals("请先开启加速后,再进行测试.", toast())
        accelerate(main)
        node.more_tv.performClick()
        // Measured: the closed port's delay (65535, shown as 99..300) replaces the listed 10..60.
        assertTrue(waitUntil { node.more_tv.text.toString() == "线路测速" && !rv.isLayoutRequested &&
            node.nodeListAdapter.data.any { it.name == "日本 01" && it.delay >= 99 } })
        assertEquals(listOf("自动选择", "香港 01", "日本 01", "新加坡 01", "美国 01"), names(node))
        // Read after layout has settled, so each name maps to its currently bound row.
        val shown = rows(rv)
        assertEquals(Color.GREEN, shown.getValue("香港 01").currentTextColor)
        for (n in listOf("日本 01", "新加坡 01", "美国 01")) {
            assertEquals(n, Color.YELLOW, shown.getValue(n).currentTextColor)
            // A shown text such as "120 ms" loses its suffix and parses to 120.
            assertTrue(shown.getValue(n).text.removeSuffix(" ms").toString().toInt() >= 99)
        }
        // The rows show random values; the items keep the measured delay, so a rebound row shows the same kind.
        assertTrue(node.nodeListAdapter.data.single { it.name == "日本 01" }.delay >= 65535)

        val swipe = node.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        var lists = 0
        // Counts node-list broadcasts so the wait below knows a fresh list has arrived.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) { lists++ }
        }, IntentFilter(Intents.ACTION_NODE_LIST))
        // Two pulls in a row, then a node list: it ends the newest wait, and the older one was ended by the second pull.
        repeat(2) { pull(swipe) }
        assertTrue(waitUntil { lists > 0 && names(node).firstOrNull() == "自动选择" && rows(rv).size == 5 })
        // Advances the looper clock 10 s so any pending timeout has run; the picker must still be
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(node.isFinishing)

        // Adapter position 2 is 日本 01, after 自动选择 at 0 and 香港 01 at 1.
        rv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(waitUntil { node.isFinishing })
        val result = shadowOf(node).resultIntent
        // The picker returns result code 3 with the picked name under select_node_name.
        assertEquals(3, shadowOf(node).resultCode)
        assertEquals("日本 01", result.getStringExtra("select_node_name"))
        // Hands that result back; the main screen must then show the name and the Japan flag and
        // switch 节点选择 to the node.
        shadowOf(main).receiveResult(request.intent, 3, result)
        assertTrue(waitUntil { main.acc<TextView>(R.id.tv_node).text.toString() == "日本 01" })
        assertEquals(R.drawable.flag_japan, shadowOf(main.acc<ImageView>(R.id.iv_country).drawable).createdFromResId)
        assertTrue(waitUntil { group("节点选择").now == "日本 01" })
        // 自动选择, the first row, is the subscription's url-test group.
        main.acc<View>(R.id.rl_check_node).performClick()
        val again = startedForResult(main)
        val picker = launch(ChangeNodeActivity::class.java, again.intent)
        val list = picker.findViewById<RecyclerView>(R.id.rv_node_list)
        assertTrue(waitUntil { rows(list).size == 5 })
        // Position 0 picks the group itself, which must then become 节点选择's current entry.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(waitUntil { picker.isFinishing })
        shadowOf(main).receiveResult(again.intent, 3, shadowOf(picker).resultIntent)
        assertTrue(waitUntil { group("节点选择").now == "自动选择" })
    }

    @Test
    fun nodePickerRecreatesTheProfileWhenNodesTimeOut() {
        mainScreen()
        // The binder set during mainScreen's login; the profile is replaced below under the same
        // name.
        val pm = NewMainActivity.profileBinder!!
        val name = Conf.getClashConfName(app)
        // The app's profile now points at a host that accepts and never answers.
        val silent = ServerSocket(0)
        val held = CopyOnWriteArrayList<Socket>()
        Thread { runCatching { while (true) held += silent.accept() } }.apply { isDaemon = true }.start()
        val stale = runBlocking {
            // Replaces the active profile with a url profile of the same name aimed at the silent
            // port; stale holds the uuid create returned.
            pm.delete(pm.queryActive()!!.uuid)
            pm.create(Profile.Type.Url, name).also { pm.patch(it, name, "http://127.0.0.1:${silent.localPort}/sub", 0) }
        }
        try {
            val node = launch(ChangeNodeActivity::class.java)
            // The picker's start has opened a connection to the silent host.
            assertTrue(waitUntil { held.isNotEmpty() })
            // A speed test while the core has no proxy groups ends and can be run again.
            NewAccFragment.clashRunning = true
            node.more_tv.performClick()
            assertTrue(waitUntil { node.more_tv.text.toString() == "线路测速" })
            NewAccFragment.clashRunning = false
            // Moves the looper clock 6.5 s ahead so the picker's delayed work runs; afterwards the
            // list must hold five entries again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6_500))
            assertTrue(waitUntil { names(node).size == 5 })
            assertFalse(node.isFinishing)
            val now = runBlocking { pm.queryAll() }.single { it.name == name }
            // The profile under the app's name must be a new one, active, and sourced from the
            // subscription url.
            assertTrue(now.uuid != stale && now.active && now.source == NewMainActivity.subUrl)
        } finally {
            // Closing the listener makes accept throw, which runCatching absorbs, ending the loop;
            // the held sockets are closed too.
            silent.close()
            held.forEach { it.close() }
        }
    }

    @Test
    fun subscriptionBecomesNodes() {
        mainScreen()
        val got = CopyOnWriteArrayList<Any?>()
        val listener = object : AsyncCallBackListener {
            override fun suc(obj: Any?) { got += obj }
            override fun faild(response: Response) { got += response.code }
            override fun err(msg: String, e: Exception) { got += msg }
        }
        // Built directly, outside any activity; the assertions expect the callback to have run by
        // the time runBlocking returns.
        val vm = AccelerateViewModel()
        runBlocking { vm.get_Node_Other(NewMainActivity.subUrl!!, listener) }
        // Exactly one callback must have fired, carrying the parsed node list.
        @Suppress("UNCHECKED_CAST") val nodes = got.single() as List<ClashNodebBean>
        assertEquals(listOf("香港 01", "日本 01", "新加坡 01", "美国 01"), nodes.map { it.name })
        // The first node is an ss server on loopback at the backend's own port.
        assertEquals(listOf("ss", "127.0.0.1", server.port), nodes[0].let { listOf(it.type, it.server, it.port) })

        // A refused subscription (unknown token) calls faild; one that cannot be fetched calls err.
        got.clear()
        // The appended x makes the token unknown; the server answers 403, which reaches faild as
        // the response code.
        runBlocking { vm.get_Node_Other(NewMainActivity.subUrl!! + "x", listener) }
        assertEquals(listOf<Any?>(403), got)
        got.clear()
        // The port comes from a socket that use closes at once, so nothing listens, the fetch
        // fails and err receives a message.
        runBlocking { vm.get_Node_Other("http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/sub/x", listener) }
        assertTrue(got.single() is String)
    }
}
