/*
 * Sends every toast call through one private show, which drops blank text and cancels the last
 * toast it made before showing the new one. It also keeps the time of the last back press for the
 * two-press exit check. Both state fields are plain, unsynchronized variables.
 */
package com.quaterix.clash.view

import android.os.SystemClock
import android.widget.Toast
import com.quaterix.clash.util.CommonUtils

/**
 * Plain toasts on the application context; call from the main thread. Every kind looks the same,
 * a blank message shows nothing, and a new toast replaces the one still on screen.
 */
object RxToast {

    private const val EXIT_INTERVAL = 2000L

    /**
     * The last toast shown, kept only so the next show can cancel it.
     */
    private var current: Toast? = null
    /**
     * 0 means no first press is pending.
     */
    private var lastExitPress = 0L

    @JvmStatic
    fun normal(msg: String?) = show(msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun info(msg: String?) = show(msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun warning(msg: String?) = show(msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun showToast(msg: String?) = show(msg, Toast.LENGTH_SHORT)

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    @JvmStatic
    @JvmOverloads
    fun error(msg: String?, duration: Int = Toast.LENGTH_SHORT) = show(msg, duration)

    @JvmStatic
    @JvmOverloads
    fun success(msg: String?, duration: Int = Toast.LENGTH_SHORT) = show(msg, duration)

    /**
     * True on the second call within 2 s; the first call shows msg (if not blank) and returns
     * false.
     */
    @JvmStatic
    fun doubleClickExit(msg: String?): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Example: presses at 10000 and 11500 ms are 1500 apart, under 2000, so the second returns
        // true. A third press at 12000 starts over, because the field was reset to 0.
        if (lastExitPress != 0L && now - lastExitPress < EXIT_INTERVAL) {
            lastExitPress = 0L
            return true
        }
        // A second press 2000 ms or more after the first counts as a new first press.
        lastExitPress = now
        show(msg, Toast.LENGTH_SHORT)
        return false
    }

    private fun show(msg: String?, duration: Int) {
        if (msg.isNullOrBlank()) return
        current?.cancel()
        // Uses the application context, so a toast needs no activity and outlives the screen that
        // asked for it.
        current = Toast.makeText(CommonUtils.getApp(), msg, duration).also { it.show() }
    }
}
