/*
 * A thin Dialog subclass. It passes the standard constructors through and adds one that dims the
 * background and places the window, plus a helper that widens the window to the full screen width.
 */
package com.quaterix.clash.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.ViewGroup
import android.view.WindowManager

/**
 * Base of the app's dialogs.
 */
open class RxDialog : Dialog {

    constructor(context: Context) : super(context)

    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) :
            super(context, cancelable, cancelListener)

    /**
     * alpha is the dim amount behind the dialog (0 = none, 1 = black); gravity places the window,
     * e.g. Gravity.BOTTOM.
     */
    constructor(context: Context, alpha: Float, gravity: Int) : super(context) {
        // window is nullable in the Dialog API; without a window, the dim and gravity are skipped.
        window?.let {
            it.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The dim amount is used only while FLAG_DIM_BEHIND is set, which is why that flag is
            // added first.
            it.setDimAmount(alpha)
            it.setGravity(gravity)
        }
    }

    /**
     * Stretches the window to the screen width; call after setContentView.
     */
    fun setFullScreenWidth() {
        // Width fills the parent and height wraps the content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
