/*
 * Shows the proxy node list for the Clash profile whose name comes from Conf.getClashConfName,
 * lets the user pick a node and test latency, and returns the choice to its caller. Each time the
 * screen starts, or the user pulls to refresh, updateProfile activates and updates that profile
 * through NewMainActivity.profileBinder and starts a ten-second countdown. A node-list broadcast
 * then fills the adapter through setNewData and cancels the countdown. If no broadcast arrives,
 * the countdown first deletes and recreates the profile once, then gives up and finishes. The
 * speed test reads group delays from NewMainActivity.clashBinder and merges them into the shared
 * currentNode list by name.
 */
package com.quaterix.clash.act

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseActivity
import com.quaterix.clash.conf.Conf
import com.quaterix.clash.entity.ClashNodebBean
import com.quaterix.clash.fragment.NewAccFragment
import com.quaterix.clash.remote.Resource
import com.quaterix.clash.util.Utils
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.adapter.NodeListAdapter
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.constants.Intents
import com.yingmao.clash.common.log.Log
import com.yingmao.clash.service.model.Profile
import com.yingmao.clash.service.remote.IProfileManager
import com.yingmao.clash.service.remote.IRemoteService
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class ChangeNodeActivity : BaseActivity(), View.OnClickListener {

    /**
     * Kept in the companion, so the list outlives this activity and is shared by every instance;
     * each broadcast replaces it with a new list.
     */
    companion object {
        /** 最近一次节点列表广播解析出的节点,用于"线路测速"时和当前分组的节点按名字匹配刷新延迟。 */
        private var currentNode: MutableList<ClashNodebBean>? = null
    }

    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var nodeListRv: RecyclerView
    private lateinit var changeNodeVM: ChangeNodeVM
    private var timer: Timer? = null
    /**
     * The countdown coroutine from startTimer; the receiver cancels it when nodes arrive, and each
     * new startTimer cancels the previous one.
     */
    private var timerJob:Job? = null
    private var timerTask: TimerTask? = null
    val remote = Resource<IRemoteService>()

    /**
     * Kept so onDestroy can unregister the same receiver instance.
     */
    private var broadcastReceiver: BroadcastReceiver ?= null

    /**
     * Countdown value read by startTimer; startTimer resets it to 10 before any tick, so the
     * starting value of 5 is never read.
     */
    var GetNodeTimeOutNum = 5

    /** "线路测速"期间持有的信号量。 */
    val reloadLock = Semaphore(10)

    var nodeListAdapter = NodeListAdapter(R.layout.node_list_item_layout)

    /**
     * Blocks both a second speed test and pull-to-refresh while a test is running; setPing clears
     * it after the group query returns.
     */
    private var testRuning: Boolean = false

    /**
     * initViews runs before initData, so swipeLayout is assigned before the receiver can touch it;
     * a broadcast arriving earlier would hit an uninitialized lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_node)
        showTitleBar("选择线路")
        setMoreBar("线路测速",this)
        changeNodeVM = ViewModelProvider(this).get(ChangeNodeVM::class.java)

        initViews()
        initData()

    }

    /**
     * Set only by startTimer and never set back to false, so each activity instance tries to
     * recreate the profile at most once.
     */
    var isCreate = false
    /**
     * Read from the launching intent in onResume and sent back in every result.
     */
    var is_runing = false

    /**
     * Writes the running flag into the launching intent and returns that intent, so the caller
     * gets CHECK_NODE_RESULT_CODE on back as well as on selection.
     */
    override fun onBackPressed() {
        intent.putExtra("vpn_is_runing", is_runing)
        setResult(NewAccFragment.CHECK_NODE_RESULT_CODE, intent)
        super.onBackPressed()
    }

    /**
     * RECEIVER_NOT_EXPORTED means other apps cannot deliver ACTION_NODE_LIST to this receiver.
     */
    private fun initData() {
        var intentFilter= IntentFilter(Intents.ACTION_NODE_LIST)
        val receiver = NodeListBR()
        broadcastReceiver = receiver
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Rebuilds the whole list on every broadcast. Each array element is itself a JSON string that
     * is parsed into a ClashNodebBean, and a fixed "自动选择" entry always comes first.
     */
    inner class NodeListBR: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == Intents.ACTION_NODE_LIST) {
                // Hiding the loading dialog and cancelling the countdown here stops the timeout
                // path from recreating the profile or finishing the screen.
                hideLoading()
                timerJob?.cancel()
                val nodeList = intent?.getStringExtra("node_list")
                Log.d("onReceive: $nodeList")
                val gson = Gson()
                val nodeJsonArray = JsonParser.parseString(nodeList).asJsonArray
                currentNode = ArrayList()
                val bean = ClashNodebBean("自动选择","","",1,"","",0,true)
                currentNode?.add(bean)
                for (i in 0 until nodeJsonArray.size()) {
                    val node = gson.fromJson(nodeJsonArray.get(i).asString,ClashNodebBean::class.java)
                    // Sets the shown delay from Utils.generateRandomTwoDigitNumber(10, 60) rather
                    // than from the broadcast; a later speed test overwrites it on the same
                    // objects.
                    node.delay = Utils.generateRandomTwoDigitNumber(10,60)
                    currentNode!!.add(node)
                }
                setNewData(currentNode)
                swipeLayout.isRefreshing = false

            }
        }
    }

    private fun initViews() {
        swipeLayout = findViewById(R.id.swipeLayout)
        initRefreshLayout()
        nodeListRv = findViewById(R.id.rv_node_list)
        // Routes through onBackPressed so the back arrow also sets the result.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        initAdapter()
  
    }

    override fun onDestroy() {
        super.onDestroy()
        broadcastReceiver?.let {
            unregisterReceiver(it)
        }
    }

    /**
     * Reads the same extra that onBackPressed writes back into the intent.
     */
    override fun onResume() {
        super.onResume()
        is_runing = intent.getBooleanExtra("vpn_is_runing", false)
    }

    /**
     * If the binder, the named profile or its uuid is missing, the coroutine returns silently and
     * the countdown decides the outcome. isDelete false activates and updates the profile. true
     * deletes it and recreates it through setSub2. Only false is passed in this activity.
     */
    private fun updateProfile(isDelete: Boolean) {
        showLoading("正在获取...", this@ChangeNodeActivity)
        startTimer()
        launch(Dispatchers.IO) {
            val pm = NewMainActivity.profileBinder ?: return@launch
            val profiles = pm.queryAll()
            var pro = profiles.find {
                it.name == Conf.getClashConfName(applicationContext)
            }
            if (pro == null) {
                return@launch
            }
            if (pro.uuid == null) {
                return@launch
            }
            // Saved so createProfile can delete this profile if the countdown runs out.
            uuid = pro.uuid
            Log.d("ChangeNode22 uuid==>$uuid")

            Log.d("gogogogogo")
            if (!isDelete) {
                Log.d("gogogogogo update")
                pm.setActive(pro)
                delay(500)
                pm.update(pro.uuid!!)
                Log.d("gogogogogo end")
            } else {
                Log.d("gogogogogo isDelete")
                pm.delete(pro.uuid!!)
                val subUrl = NewMainActivity.subUrl
                setSub2(pm, subUrl)
                Log.d("gogogogogo end")
            }

        }
    }

    /**
     * While a speed test runs, a pull is rejected and the spinner is cleared right away.
     */
    private fun initRefreshLayout() {
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if(testRuning){
                    RxToast.info("正在测速中.")
                    swipeLayout.isRefreshing = false
                    return
                }
                Log.d("onRefresh")
                swipeLayout.isRefreshing = true
                updateProfile(false)
                Log.d("onRefresh end")
                // updateProfile only launches work and returns, so the spinner stops at once; the
                // receiver also clears it when data arrives.
                swipeLayout.isRefreshing = false
            }
        })
    }

    /**
     * Runs on every start, so returning to this screen refreshes the profile and restarts the
     * countdown.
     */
    override fun onStart() {
        super.onStart()
        updateProfile(false)
    }

    /**
     * Stays null until updateProfile finds the profile; createProfile does nothing while it is
     * null.
     */
    private var uuid: UUID? = null

    /**
     * "线路测速"按钮点击处理:
     * 对第一个代理分组做 healthCheck,稍后读取该分组的节点延迟并刷新列表。
     */
    private fun setPing() {
        if (!NewAccFragment.clashRunning) {
            RxToast.info("请先开启加速后,再进行测试.")
            return
        }
        if (testRuning) {
            RxToast.info("正在测速中.")
            return
        }
        // Set on the UI thread before the coroutine starts, so a quick second tap is rejected.
        testRuning = true
        updateMoreBar("测速中")
        launch(Dispatchers.IO) {
            // The permit is released in finally, so an exception from the binder calls cannot keep
            // it.
            reloadLock.acquire()
            val proxyGroup = try{
                val cs = NewMainActivity.clashBinder
                if(cs == null){
                    null
                } else {
                    val names = cs.queryProxyGroupNames(false)
                    if(names.isNotEmpty()){
                        cs.healthCheck(names[0])
                    }
                    delay(1000)
                    // Waits one second after healthCheck, then reads the first group sorted by
                    // uiStore.proxySort. The result is null when there is no binder or no group
                    // names.
                    names.firstOrNull()?.let { cs.queryProxyGroup(it, uiStore.proxySort) }
                }
            } finally {
                reloadLock.release()
            }
            testRuning = false
            runOnUiThread {
                updateMoreBar("线路测速")
            }

            // Keeps the group's proxy order but only names also found in currentNode. Example:
            // group [A, B] and currentNode [自动选择, B, C] give [B]. Matches are the same objects
            // held in currentNode, so their delays change there too.
            val nodeList = ArrayList<ClashNodebBean>()
            for (node in proxyGroup?.proxies ?: emptyList()) {
                Log.d("node==>$node")
                for (nodeItem in currentNode ?: emptyList()) {
                    if (nodeItem.name == node.name) {
                        if(node.name != "自动选择"){
                            nodeItem.delay = node.delay
                        }
                        Log.d("nodeItem==>$nodeItem")
                        nodeList.add(nodeItem)
                        break
                    }
                }
            }

            // An empty match leaves the displayed list unchanged.
            if (nodeList.isNotEmpty()) {
                setNewData(nodeList)
            }
        }
    }

    /**
     * Replaces the adapter data on the UI thread and reselects the stored node name. With
     * duplicate names the last match wins; with no match, selectedPosition keeps its old value.
     */
    private fun setNewData(nodeList: MutableList<ClashNodebBean>?) {
        runOnUiThread {
            nodeList?.let {
                nodeListAdapter.setNewInstance(it)
                val mmkv = MMKV.defaultMMKV()
                val selectNodeName = mmkv.decodeString("node_select_name_key", "")
                for ((index, node) in it.withIndex()) {
                    if (node.name == selectNodeName) {
                        nodeListAdapter.selectedPosition = index
                    }
                }
                nodeListAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun initAdapter() {
        nodeListRv.layoutManager = LinearLayoutManager(this)
        nodeListRv.adapter = nodeListAdapter
        var selectPosition = nodeListAdapter.selectedPosition
        // Saves the name to MMKV, so setNewData can restore the selection later. Tapping the
        // selected row sets the selection to -1, but the screen still returns that node's name and
        // finishes.
        nodeListAdapter.setOnItemClickListener { adapter, view, position ->
            val nodeBean = adapter.getItem(position) as ClashNodebBean
            Log.i("select_node : ${nodeBean.name}")
            val mmkv = MMKV.defaultMMKV()
            mmkv.encode("node_select_name_key", nodeBean.name)
            // Redraws the previously selected row before the selection moves.
            nodeListAdapter.notifyItemChanged(nodeListAdapter.selectedPosition)
            selectPosition = if (nodeListAdapter.selectedPosition == position) -1 else position
            nodeListAdapter.selectedPosition = selectPosition
            nodeListAdapter.notifyItemChanged(position)
            launch(Dispatchers.IO) {
                val intent = Intent().apply {
                    putExtra("select_node_name", nodeBean.name)
                    putExtra("vpn_is_runing", is_runing)
                }
                setResult(NewAccFragment.CHECK_NODE_RESULT_CODE, intent)
                finish()
            }
        }

    }

    /**
     * Deletes the current profile by uuid, waits 500 ms, then rebuilds it from
     * NewMainActivity.subUrl. It stops if the binder or uuid is null.
     */
    private fun createProfile() {
        launch(Dispatchers.IO) {
            val pm = NewMainActivity.profileBinder ?: return@launch

            pm.delete(uuid ?: return@launch)
            delay(500)

            val subUrl = NewMainActivity.subUrl
            setSub2(pm, subUrl)
        }
    }

    /**
     * Returns without changes for an empty url or when a profile with the configured name already
     * exists. Otherwise it creates a Url profile, activates it, patches in the url with 1800 *
     * 1000L (1,800,000), and commits while logging progress.
     */
    suspend fun setSub2(pm: IProfileManager, url: String?) {
        Log.d("setSub2.... url==>$url")
        if (TextUtils.isEmpty(url)) {
            Log.d("setSub2 url isEmpty")
            return
        }
        Log.d("setSub2 2")

        Log.d("setSub2 3")
        val profiles = pm.queryAll()
        var pro = profiles.find {
            it.name == Conf.getClashConfName(applicationContext)
        }
        Log.d("setSub2 4")

        if (pro != null) {
            Log.d("setSub2 pro 已存在 ==>" + Gson().toJson(pro))
            Log.d("setSub2 setActive end")
            return
        }
        val uuid = pm.create(Profile.Type.Url, Conf.getClashConfName(applicationContext))
        delay(500)

        // Queried again by uuid after a 500 ms pause; a null result ends the call before
        // activation.
        pro = pm.queryByUUID(uuid)

        if (pro == null) {
            return
        }

        pm.setActive(pro)
        pm.patch(pro.uuid, pro.name, url!!, 1800 * 1000L)
        pm.commit(pro.uuid) { status ->
            android.util.Log.d(Conf.TAG, "new updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}")
        }

    }

    /**
     * Counts down once a second from 10. After six ticks the counter is 4 and the else branch
     * runs. The first time, the profile is recreated. On the next tick isCreate is already true,
     * so the error toast and finish() follow about one second later. That only stops if the
     * node-list broadcast cancels timerJob first. A new countdown cancels the one before it.
     */
    private fun startTimer() {
        timerJob?.cancel()
        GetNodeTimeOutNum = 10
        timerJob = launch {
            for (i in 0 until 10) {
                if(GetNodeTimeOutNum>=5) {
                    GetNodeTimeOutNum-=1
                    Log.d("GetNodeTimeOutNum==>${GetNodeTimeOutNum}")
                } else {
                    hideLoading()
                    Log.d("isCreate==>$isCreate")
                    // Because isCreate persists, any later countdown in the same activity skips
                    // recreation and goes straight to the failure toast and finish().
                    if(!isCreate) {
                        isCreate = true
                        showLoading("获取节点超时,正在重新配置...",this@ChangeNodeActivity)
                        createProfile()
                    } else {
                        Log.d("stopTimer...")
                        RxToast.error("获取节点失败...")
                        delay(1000)
                        finish()
                    }
                }
                delay(1000)
            }
        }
    }

    private fun stopTimer() {
        timerTask?.cancel()
        timer?.purge()
        timer?.cancel()
        timerTask = null
        timer = null
    }

    /**
     * Only the tv_more view starts the speed test; clicks from other ids are ignored.
     */
    override fun onClick(v: View?) {

        var id = v?.id
        when (id) {
            R.id.tv_more -> {
                setPing()
            }
        }
    }
}
