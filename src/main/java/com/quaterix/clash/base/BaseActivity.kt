/*
 * Base activity that wraps each subclass layout in a shared title-bar frame, locks portrait
 * orientation and turns lifecycle callbacks and remote broadcasts into values on an event channel.
 * Between onStart and onStop it is registered as a broadcast observer, and each callback pushes
 * one Event value for a consumer reading in this activity's main scope. That scope is cancelled in
 * onDestroy. The class also routes a view model's status updates to overridable hooks and manages
 * one reusable loading dialog.
 */
package com.quaterix.clash.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.quaterix.clash.R
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.remote.Broadcasts
import com.quaterix.clash.remote.Remote
import com.quaterix.clash.util.StatusBarUtils
import com.quaterix.clash.util.UiStore
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.yingmao.clash.core.model.TunnelState

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel

open class BaseActivity: AppCompatActivity(), Broadcasts.Observer, CoroutineScope by MainScope() {


    /**
     * Created on first access, not when the activity object is constructed.
     */
    protected val uiStore: UiStore by lazy {
        UiStore(this)
    }


    /**
     * Shared by showLoading and hideLoading. It is created on the first showLoading call and
     * reused after that.
     */
    var baseLoading: RxDialogShapeLoading? = null


    /**
     * These four are assigned only in setContentView(Int). Calling showTitleBar, setMoreBar or
     * updateMoreBar before that, or after using another setContentView overload, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var titleBar: RelativeLayout
    lateinit var backIv: ImageView
    lateinit var title: TextView
    lateinit var more_tv: TextView


    /**
     * Unlimited capacity, so trySend never fails for lack of room while the channel is open;
     * events wait in order until a consumer reads them.
     */
    protected val events: Channel<Event> = Channel(Channel.UNLIMITED)

    /**
     * Unlimited queue of tunnel requests. This class neither sends to nor reads from it.
     */
    val requests = Channel<RequestTunnel>(Channel.UNLIMITED)
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT            //强制竖屏显示 这种模式会禁止横屏显示

        StatusBarUtils.with(this)
            .init()
    }


    /**
     * Inflates the base frame, adds the given layout to fl_container so it fills the container,
     * then installs the frame. This makes the title-bar views exist for every screen that uses
     * this overload.
     */
    override fun setContentView(layoutResID: Int){

        val baseActivity = View.inflate(this, R.layout.activity_base,null)
        titleBar = baseActivity.findViewById(R.id.rl_title_bar)
        backIv = baseActivity.findViewById(R.id.iv_back)
        title = baseActivity.findViewById(R.id.tv_title)
        more_tv = baseActivity.findViewById(R.id.tv_more)

        val flContainer = baseActivity.findViewById<FrameLayout>(R.id.fl_container)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        val contentView = View.inflate(this, layoutResID, null)
        flContainer.addView(contentView,params)
        // Calls the View overload, so this Int override is not re-entered.
        super.setContentView(baseActivity)
    }

    override fun onStart(){
        super.onStart()
        // Broadcasts are received only while started. The ActivityStart and ActivityStop events
        // mark that window for the consumer.
        Remote.broadcasts.addObserver(this)
        events.trySend(Event.ActivityStart)
    }

    override fun onStop() {
        super.onStop()
        Remote.broadcasts.removeObserver(this)
        events.trySend(Event.ActivityStop)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope, ending coroutines launched on this activity. The channels are not
        // closed here.
        cancel()
    }

    fun showTitleBar(titleText:String){

        titleBar.visibility = View.VISIBLE
        title.text = titleText
        backIv.setOnClickListener {
            onBackPressed()
        }
    }
    fun showTitleBar(titleText:String,intent: Intent){

        titleBar.visibility = View.VISIBLE
        title.text = titleText
        backIv.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Makes the right-hand text visible and replaces any earlier click listener.
     */
    fun setMoreBar(moreInfo:String,listener: View.OnClickListener){
        more_tv.visibility = View.VISIBLE
        more_tv.text = moreInfo
        more_tv.setOnClickListener(listener)
    }

    /**
     * Changes only the text. The view stays hidden unless setMoreBar has already run.
     */
    fun updateMoreBar(moreInfo:String){
        more_tv.text = moreInfo
    }

    /**
     * Uses the given activity as lifecycle owner and sends each status to the matching hook on
     * that activity. The hooks below do nothing unless a subclass overrides them.
     */
    open fun observe(activity: BaseActivity, viewMode: BaseViewMode){
        viewMode.statusData.observe(activity){ httpStatus ->
            when(httpStatus){
                is HttpStatus.Loading -> activity.httpLoading(httpStatus)
                is HttpStatus.Success -> activity.httpSuccess(httpStatus)
                is HttpStatus.Failure -> activity.httpFailure(httpStatus)
            }
        }
    }

    open fun httpLoading(httpStatus: HttpStatus.Loading){

    }

    open fun httpSuccess(httpStatus: HttpStatus.Success){

    }
    open fun httpFailure(httpStatus: HttpStatus.Failure){

    }

    /**
     * 监听软键盘的关闭等
     */
    open fun setupUI(view: View) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            // Returning false leaves the touch unconsumed, so the view's own click and scroll
            // handling still runs. This replaces any touch listener already set on the view,
            // containers included.
            view.setOnTouchListener{ v, event ->
                hideSoftKeyboard(this@BaseActivity)
                false
            }
        }

        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            // Recurses into every child, so a whole tree gets the listener from one call on its
            // root; EditText views are skipped.
            for (i in 0 until view.childCount) {
                setupUI(view.getChildAt(i))
            }
        }
    }


    open fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view there is no window token, so nothing is hidden.
        if(activity.currentFocus != null)
        inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
    }



    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Each broadcast callback maps to exactly one Event. Arguments such as uuid, reason and cause
     * are dropped, so the consumer learns only which kind of event occurred.
     */
    override fun onProfileChanged() {
        events.trySend(Event.ProfileChanged)
    }

    override fun onProfileUpdateCompleted(uuid: UUID) {
        events.trySend(Event.ProfileUpdateCompleted)
    }

    override fun onProfileUpdateFailed(uuid: UUID, reason: String?) {
        events.trySend(Event.ProfileUpdateFailed)
    }

    override fun onProfileLoaded() {
        events.trySend(Event.ProfileLoaded)
    }
    override fun onServiceRecreated() {
        events.trySend(Event.ServiceRecreated)
    }

    override fun onStarted() {
        events.trySend(Event.ClashStart)
    }

    override fun onStopped(cause: String?) {
        events.trySend(Event.ClashStop)
    }

    enum class Event {
        ServiceRecreated, ActivityStart, ActivityStop, ClashStop, ClashStart, ProfileLoaded, ProfileChanged, ProfileUpdateCompleted, ProfileUpdateFailed
    }

    /**
     * Requests that carry an index refer to a position chosen by the producer; ReLaunch and
     * ReloadAll carry no data.
     */
    sealed class RequestTunnel {
        object ReLaunch : RequestTunnel()
        object ReloadAll : RequestTunnel()
        data class PatchMode(val mode: TunnelState.Mode) : RequestTunnel()
        data class Reload(val index: Int) : RequestTunnel()
        data class Select(val index: Int, val name: String) : RequestTunnel()
        data class UrlTest(val index: Int) : RequestTunnel()
    }

    /**
     * For example, showLoading("", ctx) shows "进行中...". A later showLoading("Saving", other) only
     * changes the message of the same dialog, without calling show again while it is visible, and
     * the new context is ignored.
     */
    fun showLoading(str: String, context: Context) {
        var str=str
        if (TextUtils.isEmpty(str)) str = "进行中..."
        if (baseLoading == null) baseLoading = RxDialogShapeLoading(context)
        baseLoading?.setMessage(str)
        if (baseLoading!= null && !baseLoading!!.isShowing){
            baseLoading?.show()
        }
    }

    /**
     * Cancels the dialog but keeps the instance, so the next showLoading reuses it.
     */
    fun hideLoading() {
        if (baseLoading!=null && baseLoading!!.isShowing){
            baseLoading?.cancel()
        }
    }
}
