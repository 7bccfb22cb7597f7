/*
 * Hosts the three tabs in a pager that only the tab labels move. On creation it starts the
 * subscription-URL request, a version check and getServiceAclAndSet. A URL answer is turned, on an
 * IO coroutine, into the app's one named profile, which is committed and made active before the
 * companion records its uuid. The companion holds the managers, the URL and the mode flag for code
 * that has no instance of this activity. startUploadTimer refreshes the account tab's expiry each
 * minute.
 */
package com.quaterix.clash.act

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.quaterix.clash.R
import com.quaterix.clash.app.MainApplication
import com.quaterix.clash.base.BaseActivity
import com.quaterix.clash.conf.Conf
import com.quaterix.clash.fragment.AccelerateViewModel
import com.quaterix.clash.fragment.NewAccFragment
import com.quaterix.clash.fragment.mine.MineFragment
import com.quaterix.clash.fragment.recharge.BackupRechargeActivity
import com.quaterix.clash.fragment.recharge.RechargeFragment
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.NetService
import com.quaterix.clash.net.http.entity.AppVersionCheckRsp
import com.quaterix.clash.net.http.entity.SubscriptionRsp
import com.quaterix.clash.view.adapter.MainVPAdapter
import com.quaterix.clash.view.dialog.DialogAppVersion
import com.quaterix.clash.webview.BZYWebViewNormal
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.log.Log
import com.yingmao.clash.service.ClashManager
import com.yingmao.clash.service.ProfileManager
import com.yingmao.clash.service.model.Profile
import com.yingmao.clash.service.remote.IClashManager
import com.yingmao.clash.service.remote.IProfileManager
import com.yingmao.clash.service.remote.wrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Timer
import kotlin.concurrent.timer

/**
 * The screen after login: acceleration, recharge and account tabs, the engine's managers and the
 * subscription they run on.
 */
class NewMainActivity : BaseActivity() {

    /** The pager's fragments; after a re-creation, those its FragmentManager restored (tagged "f" + position). */
    val fragments: List<Fragment> by lazy {
        // First read while the pager is set up after super.onCreate, when a re-created activity's
        // fragments are already back in the manager; each new instance is built but dropped when a
        // tagged one exists.
        listOf(NewAccFragment(), RechargeFragment(), MineFragment.newInstance())
            .mapIndexed { i, f -> supportFragmentManager.findFragmentByTag("f$i") ?: f }
    }
    /**
     * Non-null only while a refresh is scheduled; start and stop keep at most one timer alive.
     */
    private var uploadTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_main)
        profileBinder = ProfileManager(MainApplication.app).wrap()
        clashBinder = ClashManager(MainApplication.app).wrap()
        // The saved mode also goes to NewAccFragment.isGlo, which ProxyModeActivity reads to
        // preselect its choice.
        newMainActGlo = MMKV.defaultMMKV().decodeBool("global_model", false)
        NewAccFragment.isGlo = newMainActGlo

        val pager = findViewById<ViewPager2>(R.id.vp_main)
        pager.isUserInputEnabled = false
        // A limit that covers all pages keeps every tab alive instead of rebuilding it when the
        // user moves away.
        pager.offscreenPageLimit = fragments.size
        pager.adapter = MainVPAdapter(fragments, supportFragmentManager, lifecycle)
        // Label i selects page i, so the label order must follow the fragments list; setExpireDate
        // likewise expects MineFragment at index 2.
        listOf(R.id.tv_tab_acc, R.id.tv_tab_recharge, R.id.tv_tab_mine).forEachIndexed { i, id ->
            findViewById<TextView>(id).setOnClickListener { pager.currentItem = i }
        }

        val accelerateViewModel = ViewModelProvider(this)[AccelerateViewModel::class.java]
        observe(this, accelerateViewModel)
        accelerateViewModel.getAirNodes()
        // A LiveData hands a starting observer only its latest answer, so the version check has its own.
        val versionCheck = ViewModelProvider(this)["appCheck", AccelerateViewModel::class.java]
        observe(this, versionCheck)
        versionCheck.appCheck()
        accelerateViewModel.getServiceAclAndSet()
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_AIRNODES -> {
                val url = (httpStatus.rsp as SubscriptionRsp).data
                if (url.isBlank()) return
                subUrl = url
                // The profile work runs on the IO dispatcher, off the main thread that delivers
                // this answer.
                launch(Dispatchers.IO) { subscribe(url) }
            }
            HttpReqType.App_VERION_CHECK -> {
                val data = (httpStatus.rsp as AppVersionCheckRsp).data ?: return
                // A missing body or a false isUpgrade shows nothing.
                if (!data.isUpgrade) return
                DialogAppVersion(this, data.illustrate.orEmpty(), data.versionPath.orEmpty(), data.isForce,
                    object : DialogAppVersion.OnClickListener {
                        override fun ok(tv_down: TextView, pb_down: ProgressBar) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data.versionPath)))
                        }

                        override fun cancel() {}
                    }).show()
            }
            else -> {}
        }
    }

    /** Creates or re-points the app's profile at the subscription, commits it and makes it active. */
    private suspend fun subscribe(url: String) {
        val pm = profileBinder ?: return
        val name = Conf.getClashConfName(applicationContext)
        try {
            // Looks the profile up by Conf's fixed name, so each subscription updates the same
            // profile; a URL profile is created only when none has that name.
            val uuid = pm.queryAll().find { it.name == name }?.uuid ?: pm.create(Profile.Type.Url, name)
            // The last argument is 1800 * 1000 = 1,800,000 ms, which is 30 minutes.
            pm.patch(uuid, name, url, 1800 * 1000L)
            pm.commit(uuid) { status -> Log.d("subscribe progress==>${status.progress}") }
            // If the profile can't be read back, this returns before activating it or recording
            // newUuid and isSubed.
            pm.setActive(pm.queryByUUID(uuid) ?: return)
            // Both flags change only after setActive returns; an exception before that leaves them
            // as they were and is only logged.
            newUuid = uuid.toString()
            isSubed = true
        } catch (e: Exception) {
            Log.e("subscribe failed==>${e.message}")
        }
    }

    fun goRechargeWeb() {
        val kv = MMKV.defaultMMKV()
        // Uri.encode percent-escapes each stored value, so an & or = inside one can't split the
        // query; d is always 2.
        val url = NetService.currentUrl + "/78zccgy0nsgknh9n4/" + "recharge?a=" + Uri.encode(kv.decodeString("remember_username", "")) +
                "&b=" + Uri.encode(kv.decodeString("user_id", "")) + "&c=" + Uri.encode(kv.decodeString("ph_token", "")) + "&d=" + 2
        startActivity(Intent(this, BZYWebViewNormal::class.java).putExtra("url", url))
    }

    fun goBackupRechargeWeb() {
        startActivity(Intent(this, BackupRechargeActivity::class.java))
    }

    /** While accelerating, keeps the shown expiry current. */
    fun startUploadTimer() {
        stopUploadTimer()
        // The first refresh comes after a full minute and then every 60 s; the timer thread posts
        // each refresh to the UI thread, where fragment work belongs.
        uploadTimer = timer(period = 60_000L, initialDelay = 60_000L) { runOnUiThread { setExpireDate() } }
    }

    fun stopUploadTimer() {
        uploadTimer?.cancel()
        uploadTimer = null
    }

    fun setExpireDate() {
        // The values are read fresh each time; MMKV gives false and 0 for keys that are absent.
        val kv = MMKV.defaultMMKV()
        (fragments[2] as MineFragment).updateAccountStatus(kv.decodeBool("expired"), kv.decodeLong("vpn_valid_period"))
    }

    override fun onDestroy() {
        stopUploadTimer()
        super.onDestroy()
    }

    companion object {
        @Volatile var profileBinder: IProfileManager? = null
        @Volatile var clashBinder: IClashManager? = null
        @Volatile var subUrl: String? = null
        @Volatile var newMainActGlo = false
        @Volatile var newUuid: String? = null
        @Volatile var isSubed = false
    }
}
