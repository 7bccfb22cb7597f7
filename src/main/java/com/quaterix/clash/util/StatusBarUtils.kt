/*
 * Applies a transparent status bar with light-bar appearance to one activity's window, through a
 * throwaway wrapper object.
 */
package com.quaterix.clash.util

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager
import androidx.core.view.WindowCompat

/**
 * Usage: StatusBarUtils.with(activity).init(), after super.onCreate.
 */
class StatusBarUtils private constructor(private val activity: Activity) {

    /**
     * Makes the status bar transparent with dark icons. The content is not drawn under it, so the
     * window background shows through.
     */
    fun init() {
        val window = activity.window
        // statusBarColor is ignored while the translucent-status flag is set, so that flag is
        // cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // statusBarColor only takes effect while the window draws the system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // The bar is transparent, so the icons stay readable only on a light window background.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): StatusBarUtils = StatusBarUtils(activity)
    }
}
