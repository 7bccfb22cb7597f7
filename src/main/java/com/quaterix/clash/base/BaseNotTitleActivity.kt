/*
 * Base activity that wraps each screen's layout in a shared shell with a title bar that starts
 * hidden, locks the screen to portrait and styles the status bar. Between onStart and onStop it is
 * registered with Remote.broadcasts, and it turns each broadcast callback into an Event in an
 * unbounded channel that subclasses can read. observe() routes a view model's HttpStatus values to
 * three overridable hooks. It also manages a reusable loading dialog and hides the soft keyboard
 * on touches. setContentView must run before showBack, because only setContentView assigns
 * titleBar and backIv.
 */
package com.quaterix.clash.base

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.quaterix.clash.R
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.remote.Broadcasts
import com.quaterix.clash.remote.Remote
import com.quaterix.clash.util.StatusBarUtils
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.yingmao.clash.common.log.Log

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel

open class BaseNotTitleActivity : AppCompatActivity(), CoroutineScope by MainScope(), Broadcasts.Observer{
    lateinit var titleBar: RelativeLayout
    lateinit var backIv: ImageView
    /**
     * Created on the first showLoading call and then reused; hideLoading cancels the dialog but
     * keeps the instance.
     */
    var baseLoading :RxDialogShapeLoading?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        StatusBarUtils.with(this).init()
    }

    override fun setContentView(layoutResID: Int) {
        // The subclass layout is inflated into fl_container at match-parent size. Calling showBack
        // before this line has run throws, because the lateinit views are still unassigned.
        val view = View.inflate(this, R.layout.activity_base_nottitle, null)
        titleBar = view.findViewById(R.id.rl_title_bar)
        backIv = view.findViewById(R.id.iv_back)
        view.findViewById<FrameLayout>(R.id.fl_container).addView(View.inflate(this, layoutResID, null),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        super.setContentView(view)
    }

    override fun onStart() {
        super.onStart()
        // Broadcasts that arrive while the activity is stopped are not relayed, since the observer
        // exists only between onStart and onStop.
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
        // Cancels coroutines that subclasses launched in this MainScope, so they do not outlive
        // the activity.
        cancel()
    }

    fun showBack(){
        // The title bar appears only through this method, and its back arrow behaves like the
        // system back action.
        titleBar.visibility = View.VISIBLE
        backIv.setOnClickListener { it->
            Log.d("backIV")
            onBackPressed()
        }
    }

    enum class Event {
        ServiceRecreated,
        ActivityStart,
        ActivityStop,
        ClashStop,
        ClashStart,
        ProfileLoaded,
        ProfileChanged,
        ProfileUpdateCompleted,
        ProfileUpdateFailed,
    }

    /**
     * With UNLIMITED capacity, trySend never hits a full buffer, so callbacks neither block nor
     * lose events. Events queue until a subclass receives them.
     */
    protected val events = Channel<Event>(Channel.UNLIMITED)

    /**
     * LiveData delivers statuses only while the given activity is at least started. Each status
     * goes to the matching hook on that activity.
     */
    open fun observe(activity: BaseNotTitleActivity, viewMode: BaseViewMode){

        viewMode.statusData.observe(activity, Observer { httpStatus ->
            when (httpStatus) {
                is HttpStatus.Loading -> activity.httpLoading(httpStatus)
                is HttpStatus.Success -> activity.httpSuccess(httpStatus)
                is HttpStatus.Failure -> activity.httpFailure(httpStatus)
            }
        })

    }

    /**
     * The dialog is bound to the context of the first call, and later calls reuse it even if they
     * pass another context. Every call updates the message, but show runs only when the dialog is
     * not already visible.
     */
    fun showLoading(str: String, context: Context) {
        var msg = str
        if (TextUtils.isEmpty(msg)) {
            msg = "进行中..."
        }
        if (baseLoading == null) {
            baseLoading = RxDialogShapeLoading(context)
        }
        baseLoading?.setMessage(msg)
        if (baseLoading?.isShowing == false)
            baseLoading?.show()

    }
    fun hideLoading() {
        if (baseLoading?.isShowing == true)
            baseLoading?.cancel()
    }



    /**
     * Empty defaults, so subclasses override only the states they care about.
     */
    open fun httpLoading(httpStatus: HttpStatus.Loading){}
    open fun httpSuccess(httpStatus: HttpStatus.Success){}
    open fun httpFailure(httpStatus: HttpStatus.Failure){}

    // 隐藏键盘，点击空白处关闭键盘
    open fun setupUI(view: View) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            view.setOnTouchListener(object : View.OnTouchListener {
                // Returning false leaves the touch unconsumed, so the view's own click handling
                // still runs after the keyboard is hidden.
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    hideSoftKeyboard(this@BaseNotTitleActivity)
                    return false
                }
            })
        }
        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            // Recursion reaches every descendant, giving each non-EditText view the
            // keyboard-hiding listener.
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }

    open fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window token comes from the focused view, and nothing happens when no view has
        // focus.
        if (activity.currentFocus != null) inputMethodManager.hideSoftInputFromWindow(
            activity.currentFocus!!.windowToken,
            0
        )
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onProfileChanged() {
        events.trySend(Event.ProfileChanged)
    }

    /**
     * The UUID and failure reason are dropped; subclasses receive only the Event kind.
     */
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

}
