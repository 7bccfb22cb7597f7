/*
 * Base for the Robolectric tests. Before each test it gives the package a signing certificate,
 * starts a BackendServer built from that certificate's SHA-256 digest and stores the server's url
 * in MMKV; after each test it stops the server. Subclasses drive the app through the helpers:
 * waitUntil pumps the main looper against wall-clock time, launch and open build activities to the
 * resumed state, nextStarted captures the intents the app fires, and texts collects what a screen
 * shows. Order matters: the signature must be set before the server is built from it, and the host
 * stored before any screen is launched.
 */
package com.quaterix.clash

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.BackendServer
import com.quaterix.clash.app.MainApplication
import com.quaterix.clash.util.AESUtil
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The host's part of a device: the package's signing certificate, the backend stand-in on a
 * loopback port and MMKV "current_host" pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: MainApplication get() = MainApplication.app
    protected val kv: MMKV get() = MMKV.defaultMMKV()
    protected lateinit var server: BackendServer

    @Before
    fun startDevice() {
        // Robolectric's package info has no signatures of its own, so one is written in for
        // AESUtil.getSingInfo to read.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("3082010a0282010100c0ffee"))
        // The server takes the first digest in the list, the same value the app computes from the
        // package.
        server = BackendServer(AESUtil.getSingInfo(app, app.packageName, "SHA256")[0])
        server.start()
        kv.encode("current_host", server.url)
    }

    @After
    fun stopDevice() = server.stop()

    /** Runs the main looper, letting background requests finish, until [done] holds or time runs out. */
    protected fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        // Wall-clock time, not the looper's scheduler clock, so real background threads get the
        // full timeout.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // The sleep gives worker threads time to post their results before the looper is idled
            // again.
            Thread.sleep(20)
        }
        return false
    }

    protected fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Launches what the app started, as the system would. */
    @Suppress("UNCHECKED_CAST")
    protected fun open(intent: Intent): Activity =
        launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    /** Waits for the next activity the app starts. */
    protected fun nextStarted(timeoutMs: Long = 15_000): Intent? {
        var next: Intent? = null
        // Reading nextStartedActivity removes it from the record, so the also keeps the intent;
        // the wait returns null after the timeout.
        waitUntil(timeoutMs) { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next
    }

    /** Pulls [layout] to refresh, as a finger would. */
    protected fun pull(layout: SwipeRefreshLayout) {
        // mListener is private, so reflection fetches it and onRefresh is called directly, without
        // the refreshing animation state.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Logs the device in as the first launch does, leaving the account's MMKV keys in place. */
    protected fun firstLaunch(): Intent? {
        // Returns the intent the splash starts after logging in, or null if it starts nothing
        // within 15 s.
        launch(com.quaterix.clash.act.SplashActivity::class.java)
        return nextStarted()
    }

    protected fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // A text counts only when it is non-blank and some part of it lies inside the visible
        // window; an invisible or gone view drops its whole subtree.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() && view.getGlobalVisibleRect(Rect()) }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
