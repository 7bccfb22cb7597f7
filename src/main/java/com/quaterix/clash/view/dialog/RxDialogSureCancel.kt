/*
 * Shows a confirm dialog with an optional logo and title, selectable content text and two buttons
 * whose labels and click handlers the caller supplies. Every constructor ends in initView, which
 * inflates the layout and binds the views. It also hides the title and logo, because their fields
 * still hold their empty defaults at that point. The setters then change the bound views directly,
 * so they can be called in any order after construction, and setTitle and setLogo make their views
 * visible again.
 */
package com.quaterix.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.quaterix.clash.R

/**
 *   带标题、图标、内容以及确定和取消按钮的对话框
 */
open class RxDialogSureCancel : RxDialog {

    lateinit var logoView: ImageView
        private set
    lateinit var sureView: TextView
        private set
    lateinit var cancelView: TextView
        private set
    lateinit var contentView: TextView
        private set
    lateinit var titleView: TextView
        private set


    private var title = ""
    /**
     * -1 marks "no logo"; setLogo treats the same value as a request to hide the image.
     */
    private var logoIcon = -1

    /**
     * 构建器
     */
    constructor(context: Activity?) : super(context!!) {
        initView()
    }

    constructor(context: Context?) : super(context!!) {
        initView()
    }

    constructor(context: Context, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView()
    }

    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        initView()
    }

    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context!!,
        cancelable,
        cancelListener
    ) {
        initView()
    }


    fun setContent(content: String?) {
        contentView.text = content
    }

    fun setSure(strSure: String?) {
        sureView.text = strSure
    }

    fun setCancel(strCancel: String?) {
        cancelView.text = strCancel
    }

    /**
     * The handler is attached as given and this class adds no dismiss step, so the listener must
     * close the dialog itself if that is wanted; passing null removes a handler set earlier.
     */
    fun setSureListener(sureListener: View.OnClickListener?) {
        sureView.setOnClickListener(sureListener)
    }

    fun setCancelListener(cancelListener: View.OnClickListener?) {
        cancelView.setOnClickListener(cancelListener)
    }


    private fun initView() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_sure_false, null)
        logoView = view.findViewById(R.id.iv_logo)
        sureView = view.findViewById(R.id.tv_sure)
        cancelView = view.findViewById(R.id.tv_cancel)
        contentView = view.findViewById(R.id.tv_content)
        // Selectable text lets the user long-press to copy the content.
        contentView.setTextIsSelectable(true)
        titleView =view.findViewById(R.id.tv_title)
        // During construction title is still "" and logoIcon is still -1, so both checks hold and
        // the title and logo always start hidden.
        if (title.isBlank()) {
            titleView.visibility = View.GONE
        }

        if(logoIcon == -1){
            logoView.visibility = View.GONE
        }

        setContentView(view)
    }

    /**
     * Any value other than -1 goes to setImageResource as a drawable resource id; -1 hides the
     * logo and leaves the current image in place.
     */
    fun setLogo(logoIcon: Int) {
        this.logoIcon = logoIcon
        if (logoIcon == -1) {
            logoView.visibility = View.GONE
            return
        }
        logoView.visibility = View.VISIBLE
        logoView.setImageResource(this.logoIcon)
    }

    /**
     * A blank string such as "" or "  " hides the title; any other string shows it.
     */
    fun setTitle(titleStr: String) {
        title = titleStr
        if (titleStr.isBlank()) {
            titleView.visibility = View.GONE
            return
        }
        titleView.visibility = View.VISIBLE
        titleView.text = title
    }


}
