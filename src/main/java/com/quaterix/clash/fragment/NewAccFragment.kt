/*
 * Drives the accelerate screen of a Clash-based VPN client. It shows the selected node, the proxy
 * mode and the account expiry, and starts or stops the Clash service when the accelerate button is
 * tapped. Taps go through onClick into startClash or stopClash, and the service answers with
 * broadcasts caught by the inner ClashBP receiver, which updates the button, the loading dialog
 * and the shared clashRunning flag. Choosing a node or a proxy mode opens another activity;
 * onActivityResult then calls checkGlo, which switches the running core between global and rule
 * mode through NewMainActivity.clashBinder. Background work runs in the fragment's own IO scope,
 * which is cancelled in onDestroy.
 */
package com.quaterix.clash.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.quaterix.clash.R
import com.quaterix.clash.act.ChangeNodeActivity
import com.quaterix.clash.act.NewMainActivity
import com.quaterix.clash.act.ProxyModeActivity
import com.quaterix.clash.conf.Conf
import com.quaterix.clash.entity.ClashNodebBean
import com.quaterix.clash.listener.AsyncCallBackListener
import com.quaterix.clash.util.ActivityResultLifecycle
import com.quaterix.clash.util.CommonUtils
import com.quaterix.clash.util.startClashService
import com.quaterix.clash.util.stopClashService
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.quaterix.clash.view.dialog.RxDialogSureCancel
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.constants.Intents
import com.yingmao.clash.common.log.Log
import com.yingmao.clash.core.Clash
import com.yingmao.clash.core.model.TunnelState
import java.text.SimpleDateFormat
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response

/**
 * Delegating CoroutineScope to an IO scope means a bare launch runs off the main thread, so view
 * changes from these coroutines go through launch(Dispatchers.Main) or
 * withContext(Dispatchers.Main).
 */
class NewAccFragment : BaseFragment(), CoroutineScope by CoroutineScope(Dispatchers.IO), View.OnClickListener {

    /**
     * Set in onActivityCreated; getNodes reads it, so getNodes must not run before then or the
     * lateinit access throws.
     */
    lateinit var accelerateViewModel: AccelerateViewModel
    /**
     * Filled by the get_Node_Other callback in getNodes; only its first entry is used, as the node
     * picked in global mode when no name is saved.
     */
    var proList: List<ClashNodebBean>? = null
    private var rxDialogSureCancel: RxDialogSureCancel? = null
    /**
     * Created in init before initViews, so any later state change can find it to show or cancel.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    private lateinit var nodeNameTv: TextView
    private lateinit var countryIv: ImageView
    private lateinit var accelerateIv: ImageView
    private lateinit var tv_proxy_model: TextView
    private lateinit var iv_proxy_mode: ImageView
    private lateinit var tv_end_time: TextView
    private var reConnection = false
    /**
     * A single instance, so the object that initSS registers is the same one that onDestroy
     * unregisters.
     */
    private val clashBP = ClashBP()

    /**
     * Keeps the title bar visible but hides its back, more and title views, then inflates the
     * accelerate layout into the container.
     */
    override fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreTv: TextView,
        titleTv: TextView,
        container: FrameLayout
    ) {
        titleBarRl.visibility = View.VISIBLE
        backIv.visibility = View.INVISIBLE
        moreTv.visibility = View.INVISIBLE
        titleTv.visibility = View.INVISIBLE
        val inflate = View.inflate(activity, R.layout.fragment_accelerate, null)
        rxDialogShapeLoading = RxDialogShapeLoading(requireActivity())
        initViews(inflate)
        container.addView(inflate)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d("onActivityCreated")
        // Scoped to this fragment, so the view model lives exactly as long as the fragment does.
        accelerateViewModel = ViewModelProvider(this).get(AccelerateViewModel::class.java)
        // From here until onDestroy, broadcasts from the service reach ClashBP.
        initSS()
        getNodesStatus()
        val token = MMKV.defaultMMKV().decodeString("token")
        // The token is printed only when it is null or empty; any real value is logged as ***.
        Log.d("token==>${if (token.isNullOrEmpty()) token else "***"}")
    }

    private fun initSS() {
        // ClashBP logs every action in this filter but branches on only four of them;
        // ACTION_OVERRIDE_CHANGED is only logged.
        val filter = IntentFilter()
        filter.addAction(Intents.ACTION_CLASH_STARTED)
        filter.addAction(Intents.ACTION_CLASH_STOPPED)
        filter.addAction(Intents.ACTION_CLASH_REQUEST_STOP)
        filter.addAction(Intents.ACTION_Glo_Mode)
        filter.addAction(Intents.ACTION_OVERRIDE_CHANGED)
        context?.registerReceiver(clashBP, filter)
    }

    /** The receiver goes with the fragment, and so do the coroutines still running in its scope. */
    override fun onDestroy() {
        context?.unregisterReceiver(clashBP)
        cancel()
        super.onDestroy()
    }

    private fun initViews(view: View) {
        // The node row opens the node picker and the accelerate image toggles the VPN; both go
        // through onClick.
        val layout = view.findViewById<RelativeLayout>(R.id.rl_check_node)
        nodeNameTv = view.findViewById(R.id.tv_node)
        countryIv = view.findViewById(R.id.iv_country)
        tv_end_time = view.findViewById(R.id.tv_end_time)
        layout.setOnClickListener(this)
        accelerateIv = view.findViewById(R.id.iv_accelerate)
        accelerateIv.setOnClickListener(this)

        tv_proxy_model = view.findViewById(R.id.tv_proxy_model)
        iv_proxy_mode = view.findViewById(R.id.iv_proxy_mode)

        view.findViewById<View>(R.id.ll_proxy_mode).setOnClickListener {
            // The answer comes back in onActivityResult under Proxy_Mode_REQUEST_CODE, which
            // reapplies the mode.
            startActivityForResult(Intent(activity, ProxyModeActivity::class.java), Proxy_Mode_REQUEST_CODE)
        }

        // Restores the last chosen node; with the empty default the row keeps its layout text and
        // flag.
        val selected_name: String? = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        if (!TextUtils.isEmpty(selected_name)) {
            setNodeNameAndImg(selected_name!!)
        }

        view.findViewById<Button>(R.id.recharge_but).setOnClickListener {
            goRechargeWeb()
        }
        view.findViewById<Button>(R.id.backupRecharge).setOnClickListener {
            goNewRecharge()
        }

        // Both fill the header from stored state, so they need the views found above.
        setExpireDate()
        setProxyModeView(NewMainActivity.newMainActGlo)
    }

    override fun onResume() {
        super.onResume()
        // Resyncs the button with the shared clashRunning flag without a toast, so a change made
        // while the fragment was paused shows on return.
        lifecycleScope.launch {
            Log.d("clashRunning==>$clashRunning")
            if (clashRunning) {
                stateChanged(Clash_Started, false)
            } else {
                stateChanged(Clash_Stop, false)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rl_check_node -> {
                // An expired account cannot pick nodes; checkExpire also counts an absent date as
                // expired.
                if (checkExpire()) {
                    RxToast.info("账号已过期")
                    return
                }

                val intent = Intent(CommonUtils.getApp(), ChangeNodeActivity::class.java)
                // The current node and running state are passed only when a uuid is known; the
                // picker's answer arrives under CHECK_NODE_REQUEST_CODE.
                if (!TextUtils.isEmpty(NewMainActivity.newUuid)) {
                    intent.putExtra("current_node", NewMainActivity.newUuid)
                    intent.putExtra("vpn_is_runing", clashRunning)
                }
                startActivityForResult(intent, CHECK_NODE_REQUEST_CODE)
            }

            R.id.iv_accelerate -> {
                // While running, a tap asks for confirmation. Confirming stops the upload timer
                // and the service, and the button is cleared later by the ACTION_CLASH_STOPPED
                // broadcast, not here.
                if (clashRunning) {
                    val dialog = RxDialogSureCancel(activity)
                    dialog.setContent("停止加速？")
                    dialog.setCancelListener { dialog.cancel() }
                    dialog.setSureListener {
                        stop_u_timer()

                        stopClash()
                        dialog.cancel()
                        reConnection = false
                    }
                    dialog.show()
                } else {
                    startClash()
                }
            }
        }
    }

    /**
     * Does nothing once the fragment is detached and context is null.
     */
    fun stopClash() {
        context?.let { stopClashService(it) }
    }

    /**
     * Checks run on the calling thread in this order: expiry, then whether NewMainActivity has
     * finished subscribing. Either failure shows a toast and starts nothing; otherwise the rest
     * runs in an IO coroutine.
     */
    private fun startClash() {
        if (checkExpire()) {
            RxToast.info("账号已过期")
            return
        }

        val subscribed = NewMainActivity.isSubed
        if (!subscribed) {
            RxToast.info("正在初始化,请稍后再试!")
            return
        }

        launch {
            // Without the profile binder there is nothing to activate, so the coroutine ends
            // without starting anything.
            val manager = NewMainActivity.profileBinder ?: return@launch
            // With no active profile, the one named by Conf.getClashConfName is made active and
            // its uuid recorded. If none matches, startup still goes on with no active profile.
            if (manager.queryActive() == null) {
                Log.d("startClash: 未选择")
                val find = manager.queryAll().find {
                    it.name == Conf.getClashConfName(this@NewAccFragment.context)
                }
                find?.let { p ->
                    Log.d("new setactive name " + p.name)
                    manager.setActive(p)
                    NewMainActivity.newUuid = p.uuid.toString()
                    NewMainActivity.isSubed = true
                }
                // Gives the activation half a second before the service is started.
                delay(500)
            }
            // The service is started a second time only after the permission screen returns
            // RESULT_OK. Any other result leaves the VPN stopped and stops the upload timer.
            val prepare = context?.let { startClashService(it) }
            try {
                // The upload timer starts before the permission result is known, and is stopped
                // again on refusal or on any exception.
                start_u_timer()

                // a non-null intent means the VPN permission has to be granted first
                if (prepare != null) {
                    // Suspends this coroutine until the permission activity answers, through the
                    // suspending helper below.
                    val result =
                        startActivityForResult(ActivityResultContracts.StartActivityForResult(), prepare)

                    // The loading dialog is shown on the main thread, and the ACTION_CLASH_STARTED
                    // broadcast cancels it later.
                    if (result.resultCode == Activity.RESULT_OK) {
                        // if prepare success then start service; the dialog is shown from Main
                        withContext(Dispatchers.Main) { stateChanged(Clash_Starting, true) }
                        context?.let { startClashService(it) }
                    } else stop_u_timer()
                }
            } catch (e: Exception) {
                stop_u_timer()
                e.printStackTrace()
            }
        }
    }

    /**
     * Each call takes a new key, so pending requests never share a registry slot; for example, the
     * first call uses "0" and the next "1".
     */
    private val nextRequestKey = AtomicInteger(0)
    /**
     * Turns the Activity Result API into a suspend call. On the main thread it registers the
     * contract under a fresh key, calls start and launches the input, and the registry callback
     * resumes the coroutine with the output. The registration is tied to the lifecycle that
     * ActivityResultLifecycle hands over, not to the fragment.
     */
    private suspend fun <I, O> startActivityForResult(
        contracts: ActivityResultContract<I, O>,
        input: I
    ): O =
        withContext(Dispatchers.Main) {
            val requestKey = nextRequestKey.getAndIncrement().toString()
            ActivityResultLifecycle().use { lifecycle, start ->
                suspendCoroutine { continuation ->
                    val registry =
                        activity?.activityResultRegistry?.register(
                            requestKey, lifecycle,
                            contracts,
                            ActivityResultCallback {
                                continuation.resume(it)
                            })
                    start()
                    registry?.launch(input)
                }
            }
        }

    /**
     * Only the UI follows the state here; clashRunning itself is written by ClashBP. Values other
     * than Clash_Starting (22), Clash_Started (11) and Clash_Stop (33) change nothing. It touches
     * views and the dialog, so it must run on the main thread.
     */
    fun stateChanged(state: Int, isShowToast: Boolean) {
        Logger.i("!!!!!!!!!!:$state")
        when (state) {
            Clash_Starting -> {
                rxDialogShapeLoading?.let {
                    // Showing only when hidden keeps a second Starting call from reopening the
                    // dialog.
                    if (!it.isShowing) {
                        it.setMessage("连接中...")
                        it.show()
                    }
                }
            }

            Clash_Started -> {
                rxDialogShapeLoading?.cancel()
                accelerateIv.isSelected = true
                // onResume passes false, so returning to the screen does not repeat the success
                // toast.
                if (isShowToast) {
                    RxToast.success("加速成功")
                }
            }

            Clash_Stop -> {
                rxDialogShapeLoading?.cancel()
                accelerateIv.isSelected = false
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("onActivityResult ==>>>  requestCode:$requestCode  resultCode:$resultCode")
        when (requestCode) {
            // On success the service is started unless it already runs; any other result closes
            // the loading dialog.
            REQUEST_CONNECT -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (clashRunning) Log.d("clashRunning $clashRunning")
                    else startClash()
                } else {
                    rxDialogShapeLoading!!.cancel()
                }
            }

            CHECK_NODE_REQUEST_CODE -> {
                // When the result carries no node name, including when data is null, the whole
                // branch does nothing.
                val name = data?.extras?.getString("select_node_name")
                val is_runing = data?.extras?.getBoolean("vpn_is_runing")

                Log.d("onActivityResult ==>>>  Node:$name")
                name?.let {
                    setNodeNameAndImg(name)
                    if (clashRunning) Log.d("clashRunning $clashRunning")
                    else startClash()

                    // Reapplies the current mode through checkGlo, which selects the node stored
                    // under node_select_name_key in the running core.
                    checkGlo()

                    if (is_runing == true && !clashRunning) {
                        startClash()
                    }
                }
            }

            Proxy_Mode_REQUEST_CODE -> {
                // checkGlo reads isGlo, which ClashBP sets from the ACTION_Glo_Mode broadcast,
                // then redraws the mode and applies it.
                checkGlo()
            }
        }
    }

    /**
     * Registered through Context.registerReceiver without a handler, so onReceive runs on the main
     * thread and updates views directly. Its started and stopped branches are the only code here
     * that writes clashRunning.
     */
    inner class ClashBP : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i("action==>" + intent?.action)
            when (intent?.action) {

                Intents.ACTION_CLASH_STARTED -> {
                    // Closes the dialog opened by stateChanged(Clash_Starting), marks the button
                    // and reapplies the proxy mode to the core that now runs.
                    rxDialogShapeLoading?.cancel()
                    accelerateIv.isSelected = true
                    clashRunning = true
                    RxToast.success("加速成功")
                    checkGlo()
                }

                Intents.ACTION_CLASH_STOPPED -> {
                    rxDialogShapeLoading?.cancel()
                    accelerateIv.isSelected = false
                    clashRunning = false
                    // Stops the upload timer even when the stop did not come from the confirm
                    // dialog.
                    stop_u_timer()
                }
                Intents.ACTION_CLASH_REQUEST_STOP -> {
                    Log.d("ACTION_CLASH_REQUEST_STOP")
                    // A stop in progress reuses the loading dialog with a disconnecting message;
                    // ACTION_CLASH_STOPPED closes it.
                    if (rxDialogShapeLoading?.isShowing != true) {
                        rxDialogShapeLoading?.setMessage("正在断开...")
                        rxDialogShapeLoading?.show()
                    }
                }

                Intents.ACTION_Glo_Mode -> {
                    // Stores the mode only; the view and the core change the next time checkGlo
                    // runs, for example after the proxy mode screen returns or Clash starts.
                    val mode = intent!!.getBooleanExtra("mode", false)
                    Log.d("ACTION_Glo_Mode mode==>$mode")
                    isGlo = mode
                }
            }
        }
    }

    /**
     * vpn_valid_period holds epoch milliseconds. A future value is shown as a full date and time,
     * while 0 or a past value shows the expired text.
     */
    fun setExpireDate() {
        val string: String
        if (checkExpire()) {
            string = "账号已到期"
            tv_end_time.text = string
        } else {
            val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
            val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val pattern = "yyyy年MM月dd日 HH:mm:ss"
                SimpleDateFormat(pattern)
            } else {
                val pattern = "yyyy年MM月dd日 HH:mm:ss"
                SimpleDateFormat(pattern)
            }
            string = sdf.format(validPeriod)
            tv_end_time.text = string
        }
    }

    /**
     * A missing or non-positive vpn_valid_period counts as expired, so 0 returns true. A value
     * equal to the current millisecond still counts as valid, because the comparison is >=.
     */
    private fun checkExpire(): Boolean {
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>$validPeriod, nowTime==>$nowTime")
            if (validPeriod >= nowTime) {
                return false
            }
        }
        return true
    }

    /**
     * Switches to the main thread because the fragment scope defaults to IO. The flag comes from
     * the first country name found in the node name, checked in the order written, and falls back
     * to a location icon.
     */
    private fun setNodeNameAndImg(str: String) {
        launch(Dispatchers.Main) {
            nodeNameTv.text = str
            when {
                str.contains("中国", true) -> {
                    countryIv.setImageResource(R.drawable.flag_china)
                }
                str.contains("香港", true) -> {
                    countryIv.setImageResource(R.drawable.flag_china)
                }
                str.contains("日本", true) -> {
                    countryIv.setImageResource(R.drawable.flag_japan)
                }
                str.contains("韩国", true) -> {
                    countryIv.setImageResource(R.drawable.flag_korea)
                }
                str.contains("美国", true) -> {
                    countryIv.setImageResource(R.drawable.flag_usa)
                }
                str.contains("德国", true) -> {
                    countryIv.setImageResource(R.drawable.flag_germany)
                }
                str.contains("法国", true) -> {
                    countryIv.setImageResource(R.drawable.flag_france)
                }
                str.contains("俄罗斯", true) -> {
                    countryIv.setImageResource(R.drawable.flag_russia)
                }
                str.contains("新加坡", true) -> {
                    countryIv.setImageResource(R.drawable.flag_singapore)
                }
                str.contains("英国", true) -> {
                    countryIv.setImageResource(R.drawable.flag_uk)
                }
                str.contains("澳大利亚", true) -> {
                    countryIv.setImageResource(R.drawable.flag_australia)
                }
                str.contains("印度", true) -> {
                    countryIv.setImageResource(R.drawable.flag_india)
                }
                str.contains("加拿大", true) -> {
                    countryIv.setImageResource(R.drawable.flag_canada)
                }
                else -> countryIv.setImageResource(R.drawable.ic_s_location)
            }
        }
    }

    /**
     * Both recharge buttons hand off to the host activity, which must be NewMainActivity for the
     * cast to succeed.
     */
    private fun goRechargeWeb() {
        if (activity != null) {
            (activity as NewMainActivity).goRechargeWeb()
        }
    }

    private fun goNewRecharge() {
        if (activity != null) {
            (activity as NewMainActivity).goBackupRechargeWeb()
        }
    }


    /**
     * Upload timer control also lives in NewMainActivity; calls made after detach are ignored.
     */
    private fun start_u_timer() {
        if (activity != null) {
            (activity as NewMainActivity).startUploadTimer()
        }
    }

    private fun stop_u_timer() {
        if (activity != null) {
            (activity as NewMainActivity).stopUploadTimer()
        }
    }

    /**
     * Applies the mode in isGlo. Global mode reselects a node through getNodes. Rule mode sets the
     * Rule override, then patches the first proxy group back to the saved node, if any. Both do
     * nothing while the VPN is stopped.
     */
    private fun checkGlo() {
        // isGlo is read once, so the coroutine below acts on the value seen at call time even if a
        // broadcast changes it meanwhile.
        val isOpen = isGlo
        val savedGlobal = MMKV.defaultMMKV().decodeBool("global_model", false)
        Log.i("checkGlo isGlobal==>$isOpen, savedGlobal==>$savedGlobal")

        // Runs before the coroutine starts, on the caller's thread, since it touches views.
        setProxyModeView(isOpen)

        launch(Dispatchers.IO) {
            if (isOpen) {
                if (clashRunning) {
                    getNodes()
                }
            } else {
                if (clashRunning) {
                    // Waits a second and then switches to rule mode; this path needs no node list
                    // from the server.
                    delay(1000)

                    NewMainActivity.clashBinder?.let { b ->
                        // back to rule mode before selecting the node
                        val queryOverride = b.queryOverride(Clash.OverrideSlot.Session)
                        queryOverride.mode = TunnelState.Mode.Rule
                        b.patchOverride(Clash.OverrideSlot.Session, queryOverride)

                        // An empty group list ends the work, with the mode already set to Rule.
                        val names = b.queryProxyGroupNames(false)
                        Log.i("checkGlo names==>$names")
                        if (names.isEmpty()) {
                            return@launch
                        }

                        val selected_name: String? =
                            MMKV.defaultMMKV().decodeString("node_select_name_key", "")
                        Log.i("selected_name ==>" + selected_name)

                        if (TextUtils.isEmpty(selected_name)) {
                            return@launch
                        }

                        delay(500)

                        // When GLOBAL heads the list and another group follows, the next group is
                        // used. For example, [GLOBAL, Proxy] patches Proxy, [Proxy, Auto] patches
                        // Proxy, and [GLOBAL] alone patches GLOBAL.
                        val forGroup = names[0]
                        val g = if (names.size >= 2 && "GLOBAL" == forGroup) {
                            names[1]
                        } else {
                            forGroup
                        }
                        b.patchSelector(g, selected_name!!)
                    }
                }
            }
        }
    }

    /**
     * Touches views, so it is reached only from main-thread paths: initViews, and checkGlo before
     * its coroutine starts.
     */
    private fun setProxyModeView(isGlobal: Boolean) {
        if (isGlobal) {
            iv_proxy_mode.setImageResource(R.drawable.ic_s_global)
            tv_proxy_model.text = "全局模式"
        } else {
            iv_proxy_mode.setImageResource(R.drawable.smart)
            tv_proxy_model.text = "智能模式"
        }
    }

    private fun selectActive() {}

    /**
     * Switches the running core to global mode and points the GLOBAL selector at a node. A saved
     * node name is used directly. Without one, the node list is fetched from
     * NewMainActivity.subUrl and its first entry is used; nothing happens if subUrl is null or the
     * list is empty. On the direct path the call suspends for at least three seconds.
     */
    suspend fun getNodes() {
        val selected_name: String? = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        Log.d("getNodes selected_name==>$selected_name")

        if (TextUtils.isEmpty(selected_name)) {
            NewMainActivity.subUrl?.let {
                // The list arrives in a callback, so the switch happens in a new coroutine and
                // getNodes returns before it is done.
                accelerateViewModel.get_Node_Other(it, object : AsyncCallBackListener {
                    override fun suc(obj: Any?) {
                        // The callback's object is cast to the node list, and only the name of its
                        // first node is used.
                        proList = obj as MutableList<ClashNodebBean>
                        proList?.firstOrNull()?.let {
                            val selected_name = it.name
                            if (!TextUtils.isEmpty(selected_name)) {
                                launch(Dispatchers.IO) {
                                    NewMainActivity.clashBinder?.let { b ->
                                        // 切换到全局模式
                                        val queryOverride = b.queryOverride(Clash.OverrideSlot.Session)
                                        queryOverride.mode = TunnelState.Mode.Global
                                        b.patchOverride(Clash.OverrideSlot.Session, queryOverride)

                                        // Same wait and polling as the direct path below.
                                        delay(3000)
                                        // Same polling as below: up to four checks, one second
                                        // apart, for GLOBAL to head the group list.
                                        for (attempt in 0..3) {
                                            val queryProxyGroupNames = b.queryProxyGroupNames(false)
                                            if (queryProxyGroupNames.isNotEmpty() && queryProxyGroupNames[0] == "GLOBAL") {
                                                Log.d("repeat end")
                                                break
                                            } else {
                                                Log.d("repeat agent")
                                                delay(1000)
                                            }
                                        }
                                        b.patchSelector("GLOBAL", selected_name)
                                    }
                                }
                            }
                        }
                    }

                    override fun faild(response: Response) {

                    }

                    override fun err(msg: String, e: Exception) {

                    }
                })
            }
            return
        }

        // When clashBinder is null, the mode is left unchanged.
        NewMainActivity.clashBinder?.let { b ->
            // 切换到全局模式
            val queryOverride = b.queryOverride(Clash.OverrideSlot.Session)
            queryOverride.mode = TunnelState.Mode.Global
            b.patchOverride(Clash.OverrideSlot.Session, queryOverride)

            delay(3000)
            // Polls up to four times, one second apart, for GLOBAL to head the group list. If it
            // never appears, the loop ends after about four more seconds and patchSelector still
            // runs.
            for (attempt in 0..3) {
                val queryProxyGroupNames = b.queryProxyGroupNames(false)
                if (queryProxyGroupNames.isNotEmpty() && queryProxyGroupNames[0] == "GLOBAL") {
                    Log.d("repeat end")
                    break
                } else {
                    Log.d("repeat agent")
                    delay(1000)
                }
            }
            // selected_name is non-empty here, because the empty case returned above.
            b.patchSelector("GLOBAL", selected_name!!)
        }
    }

    private fun getNodesStatus() {
    }

    /**
     * State kept in the companion is shared by every instance and outlives any one fragment.
     */
    companion object {
        /**
         * Request codes matched in onActivityResult.
         */
        const val REQUEST_CONNECT = 1

        const val CHECK_NODE_REQUEST_CODE = 2
        const val CHECK_NODE_RESULT_CODE = 3
        const val Proxy_Mode_REQUEST_CODE = 4

        /**
         * Written only by ClashBP; read by onResume, onClick, startClash, checkGlo and
         * onActivityResult.
         */
        var clashRunning = false

        /**
         * State codes passed to stateChanged.
         */
        const val Clash_Started = 11
        const val Clash_Starting = 22
        const val Clash_Stop = 33

        // true is Global
        var isGlo = false
        var currNodeJsonA: String? = null
    }
}
