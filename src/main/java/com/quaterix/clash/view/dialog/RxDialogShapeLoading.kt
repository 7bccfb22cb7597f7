/*
 * Shows a loading dialog with a message line that the user cannot dismiss with the back key or a
 * tap outside. Every constructor ends in initView, which inflates the layout, binds the message
 * view and turns off cancellation. The dialog therefore closes only through code, such as the
 * cancel overloads, which dismiss it and then show a toast.
 */
package com.quaterix.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.quaterix.clash.R
import com.quaterix.clash.view.RxToast

class RxDialogShapeLoading : RxDialog {

    lateinit var dialogContentView: View
        private set
    lateinit var dialogMsgTv: TextView
        private set

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        initView(context)
    }

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context,
        cancelable,
        cancelListener
    ) {
        initView(context)
    }

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Activity) : super(context) {
        initView(context)
    }

    constructor(context: Context, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView(context)
    }

    private fun initView(context: Context) {
        dialogContentView = LayoutInflater.from(context).inflate(R.layout.dialog_shape_loading_view, null)
        dialogMsgTv = dialogContentView.findViewById(R.id.tv_dialog_msg)
        setContentView(dialogContentView)
        // Together these stop the back key and taps outside from closing the dialog, which leaves
        // the cancel methods as the way to close it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    /**
     * Both setters make the message view visible whatever its state in the layout; this one takes
     * a non-null String, while setLoadingText also accepts null, which leaves the text empty.
     */
    fun setMessage(msg: String){
        dialogMsgTv.visibility = View.VISIBLE
        dialogMsgTv.text = msg
    }

    fun setLoadingText(charSequence: CharSequence?){
        dialogMsgTv.visibility = View.VISIBLE
        dialogMsgTv.text = charSequence
    }

    enum class RxCancelType {
        normal, error, success, info
    }

    /**
     * The dialog is always dismissed first, then the toast of the given type is shown.
     * str must be non-null for every type, and a null type falls back to the normal toast.
     */
    fun cancel(type: RxCancelType?, str: String?) {
        cancel()
        when (type) {
            RxCancelType.normal -> RxToast.normal(str!!)
            RxCancelType.error -> RxToast.error(str!!)
            RxCancelType.success -> RxToast.success(str!!)
            RxCancelType.info -> RxToast.info(str!!)
            null -> RxToast.normal(str!!)
        }
    }

    /**
     * The dialog is dismissed before str!! is evaluated, so a null message still closes the dialog
     * and then throws NullPointerException without showing a toast.
     */
    fun cancel(str: String?) {
        cancel()
        RxToast.normal(str!!)
    }
}
